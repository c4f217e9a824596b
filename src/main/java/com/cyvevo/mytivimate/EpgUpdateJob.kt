/*
 * Refreshes the EPG in the background under JobScheduler, in a daily mode or a periodic interval
 * mode read from the "my_tivimate" preferences. schedule picks the mode: daily books a one-shot
 * job at a computed target time tagged with extras, interval books a persisted periodic job, and a
 * zero interval with daily off cancels the job. onStartJob runs the repository update on a worker
 * thread, then posts completion to the main thread. There it records the finish time and, in daily
 * mode, books the next run; the worker field is touched only on the main thread.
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
import android.os.PersistableBundle
import android.os.Process
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min

/** Runs background EPG refreshes scheduled through JobScheduler. */
class EpgUpdateJob : JobService() {
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val prefs = getSharedPreferences("my_tivimate", MODE_PRIVATE)
        // Returning false tells JobScheduler there is no work, so nothing runs when both modes are
        // off.
        if (!prefs.getBoolean("epg_daily_4am", false) &&
            prefs.getInt("epg_interval", 0) <= 0
        ) return false
        val thread = Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            val result = runCatching {
                val repository = Repository.shared(this)
                // An empty channel list means the repository has not been loaded in this process
                // yet, so channels and the saved guide are loaded before updating.
                if (repository.channels.isEmpty()) {
                    repository.reloadChannels()
                    repository.openSavedGuide()
                }
                if (repository.savedGuideNeedsUpgrade) repository.reloadGuideCache()
                repository.updateDueEpg()
            }
            val current = Thread.currentThread()
            // Posted to the main looper, which also runs onStartJob, so it executes only after
            // worker has been assigned below.
            val finished = {
                // Only the worker that is still current reports completion.
                if (worker === current) {
                    worker = null
                    prefs.edit()
                        .putLong("epg_job_finished_at", System.currentTimeMillis())
                        .apply()
                    val daily = prefs.getBoolean("epg_daily_4am", false)
                    // Only interval mode asks JobScheduler to retry on failure; daily mode books
                    // its own next run, ten minutes out after a failure.
                    jobFinished(params, !daily && result.isFailure)
                    if (daily) {
                        schedule(
                            this,
                            force = true,
                            notBefore = if (result.isFailure) System.currentTimeMillis() + 10 * 60 * 1000L else 0
                        )
                    }
                }
            }
            Handler(Looper.getMainLooper()).post(finished)
        }
        thread.start()
        worker = thread
        return true
    }

    /**
     * Returning true asks JobScheduler to run the stopped job again.
     */
    override fun onStopJob(params: JobParameters): Boolean { worker?.interrupt(); worker = null; return true }
    override fun onDestroy() {
        // Stop the worker in case onStopJob was not called before destruction.
        worker?.interrupt(); worker = null
        super.onDestroy()
    }

    companion object {
        const val ID = 7401
        fun schedule(context: Context, hours: Int = context.getSharedPreferences("my_tivimate", MODE_PRIVATE).getInt("epg_interval", 0), force: Boolean = false, notBefore: Long = 0) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            val prefs = context.getSharedPreferences("my_tivimate", MODE_PRIVATE)
            val daily = prefs.getBoolean("epg_daily_4am", false)
            val pending = scheduler.getPendingJob(ID)
            if (daily) {
                val now = System.currentTimeMillis()
                val zone = ZoneId.systemDefault().id
                // The run is at least 30 seconds away. For example, if nextDailyEpgRun returns a
                // time already past and notBefore is 0, the target becomes now + 30,000 ms.
                val target = max(
                    now + 30_000,
                    max(notBefore, Repository.shared(context).nextDailyEpgRun(now))
                )
                // A pending daily job in the same zone that fires no later than the new target is
                // kept unless force is set.
                val compatible = pending?.extras?.getString("mode") == "daily4" &&
                    pending.extras.getString("zone") == zone &&
                    pending.extras.getLong("target") <= target
                if (!force && compatible) return
                scheduler.schedule(dailyJob(context, target, now, zone))
                return
            }
            if (hours <= 0) {
                scheduler.cancel(ID); return
            }
            // Interval is clamped between 2 hours and the guides' refresh period.
            val refreshHours = hours.coerceIn(2, Repository.shared(context).nativeGuides.refreshHours())
            val interval = refreshHours * 3_600_000L
            // Flex is a tenth of the interval, capped at one hour: 2 hours gives 720,000 ms (12
            // minutes), 24 hours gives the one-hour cap.
            val flex = min(60 * 60_000L, interval / 10)
            // Rebooking an identical periodic job is skipped so repeated calls do not restart its
            // period.
            if (!force && pending?.intervalMillis == interval && pending.flexMillis == flex && pending.isPersisted) return
            scheduler.schedule(JobInfo.Builder(ID, ComponentName(context, EpgUpdateJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(interval, flex).build())
        }

        internal fun dailyJob(context: Context, target: Long, now: Long, zone: String): JobInfo =
            JobInfo.Builder(ID, ComponentName(context, EpgUpdateJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency((target - now).coerceAtLeast(0))
                .setBackoffCriteria(10 * 60 * 1000L, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(PersistableBundle().apply {
                    putString("mode", "daily4"); putLong("target", target); putString("zone", zone)
                }).build()
    }
}
