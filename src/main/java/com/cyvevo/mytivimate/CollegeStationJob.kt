/*
 * Runs the college station checks as a periodic background job on a thread of its own, then
 * reports completion on the main thread. onStopJob interrupts that thread and clears the field,
 * which stops its later completion post from calling jobFinished.
 */
package com.cyvevo.mytivimate

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Periodically runs the ESPN+ college station checks on a worker thread. */
class CollegeStationJob : JobService() {
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val thread = Thread {
            val result = runCatching { CollegeStationChecks.run(this) }
            val failed = result.isFailure; val current = Thread.currentThread()
            // Only the still-current worker finishes the job; a failed run passes true, asking the
            // scheduler to retry.
            Handler(Looper.getMainLooper()).post { if (worker === current) { worker = null; jobFinished(params, failed) } }
        }
        worker = thread; thread.start(); return true
    }

    /**
     * Returning true asks for the interrupted work to be rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean { worker?.interrupt(); worker = null; return true }

    companion object {
        private const val id = 73022
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Scheduling only when nothing is pending keeps an existing period. The job runs every
            // 30 minutes with a 10-minute flex window, on any network, and persists across
            // reboots.
            if (scheduler.getPendingJob(id) == null) scheduler.schedule(JobInfo.Builder(id, ComponentName(context, CollegeStationJob::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(30 * 60_000L, 10 * 60_000L).build())
        }
    }
}
