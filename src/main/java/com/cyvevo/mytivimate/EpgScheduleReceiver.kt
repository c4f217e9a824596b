package com.cyvevo.mytivimate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reschedules EPG updates after boot, app updates and clock or time zone changes. */
class EpgScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Boot and package replacement can drop pending work, and clock or zone changes move local
        // 04:00, so the update is scheduled again, replacing any existing schedule.
        if (
            intent.action in setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED
        )
        ) EpgUpdateJob.schedule(context, force = true)
    }
}
