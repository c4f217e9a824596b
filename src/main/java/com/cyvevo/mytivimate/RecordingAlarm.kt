/*
 * Handles boot broadcasts and per-item alarms for entries in RecordingStore. At boot it asks the
 * store to restore schedules. Otherwise it finds the item named by the "id" extra and acts only if
 * that item is still Scheduled. Items whose end has passed become Missed, reminders post a
 * notification and become Notified, and any other kind starts RecordingService in the foreground.
 */
package com.cyvevo.mytivimate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RecordingAlarm : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) {
    val store = RecordingStore(context)
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) { store.restoreSchedules(); return }
    val id = intent.getStringExtra("id") ?: return
    val item = store.all().firstOrNull { it.id == id } ?: return
    if (item.state != "Scheduled") return
    if (item.end <= System.currentTimeMillis()) { store.put(item.copy(state = "Missed")); return }
    if (item.kind == "reminder") {
        val notifications = context.getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(NotificationChannel("reminders", "Programme reminders", NotificationManager.IMPORTANCE_HIGH))
        val open = Intent(context, MainActivity::class.java).putExtra("watch_reminder", item.id)
        // The id's hashCode is both the request code and the notification id, so each item gets
        // its own PendingIntent and notification.
        val pending = PendingIntent.getActivity(context, item.id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        notifications.notify(item.id.hashCode(), Notification.Builder(context, "reminders").setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(item.title).setContentText(item.channel).setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build())
        store.put(item.copy(state = "Notified"))
        return
    }
    // When starting the foreground service throws, the item is marked Failed with a message
    // instead of staying Scheduled.
    runCatching { context.startForegroundService(Intent(context, RecordingService::class.java).putExtra("id", item.id)) }
        .onFailure { store.put(item.copy(state = "Failed", error = "Android did not allow the scheduled recording to start.")) }
} }
