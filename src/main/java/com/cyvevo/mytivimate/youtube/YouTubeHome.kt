package com.cyvevo.mytivimate.youtube

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import com.cyvevo.mytivimate.MainActivity

/** The adult library's cards on the TV home screen: one preview channel plus Watch Next for videos in progress. */
class YouTubeHome(private val context: Context) {
    private val prefs = context.getSharedPreferences("youtube_feed", Context.MODE_PRIVATE)

    fun enabled() = prefs.getBoolean("home_cards", false)

    // Devices without a TV provider (and Robolectric) throw or return nothing; cards are then skipped.
    fun publish(entries: List<FeedEntry>) {
        runCatching { if (enabled()) update(entries) else remove() }
    }

    private fun update(entries: List<FeedEntry>) {
        val resolver = context.contentResolver
        val saved = prefs.getLong("home_channel", -1L)
        val exists = saved >= 0 && resolver.query(TvContract.buildChannelUri(saved), arrayOf(TvContract.Channels._ID), null, null, null)
            ?.use { it.moveToFirst() } == true
        val channel = if (exists) saved else {
            val values = ContentValues().apply {
                put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
                put(TvContract.Channels.COLUMN_DISPLAY_NAME, "YouTube library")
                put(TvContract.Channels.COLUMN_DESCRIPTION, "Your saved videos")
                put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, Intent(context, MainActivity::class.java).toUri(Intent.URI_INTENT_SCHEME))
            }
            val id = ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, values) ?: return)
            prefs.edit().putLong("home_channel", id).apply()
            runCatching { TvContract.requestChannelBrowsable(context, id) }
            id
        }
        val cards = entries.filter { it.approved && it.video.available && it.progress.state != WatchState.WATCHED }.take(30)
        resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channel), null, null)
        cards.forEachIndexed { index, entry ->
            resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program(entry).apply {
                put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channel)
                put(TvContract.PreviewPrograms.COLUMN_WEIGHT, cards.size - index)
            })
        }
        // The provider limits an app's deletes to its own rows.
        resolver.delete(TvContract.WatchNextPrograms.CONTENT_URI, null, null)
        cards.filter { it.progress.state == WatchState.IN_PROGRESS }.forEach { entry ->
            resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, program(entry).apply {
                put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, entry.updated)
            })
        }
    }

    private fun program(entry: FeedEntry) = ContentValues().apply {
        val duration = maxOf(entry.video.duration, entry.progress.duration)
        put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CLIP)
        put(TvContract.PreviewPrograms.COLUMN_TITLE, entry.video.title)
        put(TvContract.PreviewPrograms.COLUMN_AUTHOR, entry.video.channel)
        put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, entry.video.thumbnail)
        put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_16_9)
        put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, entry.video.id)
        if (duration > 0) put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, (duration * 1000).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        if (entry.progress.position > 0) put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
            (entry.progress.position * 1000).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).putExtra(EXTRA_VIDEO, entry.video.id).toUri(Intent.URI_INTENT_SCHEME))
    }

    private fun remove() {
        if (!prefs.contains("home_channel")) return
        val resolver = context.contentResolver
        resolver.delete(TvContract.buildChannelUri(prefs.getLong("home_channel", -1L)), null, null)
        resolver.delete(TvContract.WatchNextPrograms.CONTENT_URI, null, null)
        prefs.edit().remove("home_channel").apply()
    }

    companion object {
        /** The video id a card's intent carries; MainActivity opens it behind the Admin PIN. */
        const val EXTRA_VIDEO = "youtube_video"
    }
}
