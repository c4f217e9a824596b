/*
 * Syncs every enabled feed URL in the background as a periodic job that is persisted and requires
 * a network connection. schedule registers the job, or cancels it when no feed is enabled.
 * onStartJob starts a chain in which each sync's completion callback runs the next step. The
 * shared active field lets onStopJob end that chain at its next callback.
 */
package com.cyvevo.mytivimate.youtube

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

class YouTubeFeedJob : JobService() {
    /**
     * Parameters of the run in progress, or null; step compares them by identity, so callbacks
     * from a stopped run do nothing.
     */
    private var active: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val urls = YouTubeFeedClient.enabled(this)
        // Returning false tells the system there is no work, so the job ends at once.
        if (urls.isEmpty()) return false
        active = params
        step(params, urls, 0)
        // True keeps the job running until jobFinished is called at the end of the chain.
        return true
    }

    // Syncs the enabled feeds one after another; stops early once the job is no longer active.
    private fun step(params: JobParameters, urls: List<String>, index: Int) {
        if (active !== params) return
        if (index >= urls.size) {
            active = null
            jobFinished(params, false)
            return
        }
        YouTubeFeedClient.get(this, urls[index]).sync { step(params, urls, index + 1) }
    }

    override fun onStopJob(params: JobParameters): Boolean {
        active = null
        // True asks the system to reschedule the interrupted run.
        return true
    }

    companion object {
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (YouTubeFeedClient.enabled(context).isEmpty()) {
                scheduler.cancel(7402)
                return
            }
            // An already pending job is left alone, so repeated calls do not replace it.
            if (scheduler.getPendingJob(7402) != null) return
            scheduler.schedule(JobInfo.Builder(7402, ComponentName(context, YouTubeFeedJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setPeriodic(15 * 60 * 1000L).build())
        }
    }
}
