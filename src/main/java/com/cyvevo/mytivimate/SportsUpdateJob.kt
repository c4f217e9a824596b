/*
 * Runs a periodic background job that refreshes game schedules on a worker thread. schedule
 * registers it once, and the framework starts and stops it through onStartJob and onStopJob.
 */
package com.cyvevo.mytivimate

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

class SportsUpdateJob : JobService() {
    private var work: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = Thread {
            try {
                GameSchedules(this).refresh(System.currentTimeMillis())
            } catch (_: Throwable) {
                // Refresh failures are ignored; the periodic job runs again later.
            }
            // An interrupted thread skips jobFinished, because onStopJob already returned true to
            // ask for a reschedule.
            if (!Thread.currentThread().isInterrupted) jobFinished(params, false)
        }.also { it.start() }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.interrupt()
        // Ask the framework to reschedule the interrupted work.
        return true
    }

    companion object {
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Skips when a job with this id is already pending, leaving the existing one in place.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, SportsUpdateJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(6 * 60 * 60_000L, 60 * 60_000L)
                .build()
            scheduler.schedule(job)
        }

        private const val JOB_ID = 73021
    }
}
