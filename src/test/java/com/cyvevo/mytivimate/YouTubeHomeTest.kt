/*
 * Publishes feed entries as cards on the TV home screen and checks what lands in Robolectric's
 * recorded content resolver calls. With home_cards on, publishing inserts one channel, a preview
 * card and a watch-next entry, and saves the channel id under home_channel. Turning it off and
 * publishing again deletes that channel and the watch-next rows, and removes the saved id.
 */
package com.cyvevo.mytivimate

import android.content.Intent
import android.media.tv.TvContract
import com.cyvevo.mytivimate.youtube.FeedEntry
import com.cyvevo.mytivimate.youtube.FeedVideo
import com.cyvevo.mytivimate.youtube.WatchState
import com.cyvevo.mytivimate.youtube.YouTubeHome
import com.cyvevo.mytivimate.youtube.YouTubeProgress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Cards on the TV home screen, written to the TV provider (recorded by Robolectric's content resolver). */
@RunWith(RobolectricTestRunner::class)
class YouTubeHomeTest {
    @Test
    fun cardsArePublishedWhenOnAndRemovedWhenOff() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("youtube_feed", 0)
        val resolver = shadowOf(app.contentResolver)
        // Watched to 200 of 754 seconds, so this entry is in progress.
        val started = FeedEntry(FeedVideo("GardenTour1", "A walk round the allotment", "Green Plot", 754), YouTubeProgress(200, 754, WatchState.IN_PROGRESS), 1, 2)
        // Watched all 245 seconds.
        val watched = FeedEntry(FeedVideo("BreadBasic1", "Mixing the dough"), YouTubeProgress(245, 245, WatchState.WATCHED), 1, 2)
        // commit writes synchronously, so publish reads the new setting.
        prefs.edit().putBoolean("home_cards", true).commit()
        YouTubeHome(app).publish(listOf(started, watched))
        // Recorded inserts grouped by target URI, so each table is checked separately.
        val inserts = resolver.insertStatements.groupBy({ it.uri }, { it.contentValues })
        assertEquals("YouTube library", inserts.getValue(TvContract.Channels.CONTENT_URI).single().getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME))
        // Only one card results from the two entries. The fully watched one is not published.
        val card = inserts.getValue(TvContract.PreviewPrograms.CONTENT_URI).single()
        assertEquals("A walk round the allotment", card.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE))
        assertEquals("GardenTour1", Intent.parseUri(card.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME).getStringExtra(YouTubeHome.EXTRA_VIDEO))
        // The stored position of 200 seconds is written as 200,000 milliseconds.
        assertEquals(200_000, inserts.getValue(TvContract.WatchNextPrograms.CONTENT_URI).single().getAsInteger(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS))

        // Captured before cards are turned off, because the off path clears home_channel.
        val channel = TvContract.buildChannelUri(prefs.getLong("home_channel", -1))
        prefs.edit().putBoolean("home_cards", false).commit()
        YouTubeHome(app).publish(listOf(started))
        // The last two deletes are the saved channel, then the watch-next table, in that order.
        assertEquals(listOf(channel, TvContract.WatchNextPrograms.CONTENT_URI), resolver.deleteStatements.takeLast(2).map { it.uri })
        assertEquals(false, prefs.contains("home_channel"))
    }
}
