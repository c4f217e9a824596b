/*
 * Tests how YouTubeLink parses pasted or shared links and builds addresses from them. Each
 * accepted form reduces to a canonical watch or playlist URL, and refused forms throw
 * IllegalArgumentException with a user-facing reason. Timestamps parse to seconds, and playback
 * templates fill {id} and {start} but need https.
 */
package com.cyvevo.mytivimate

import com.cyvevo.mytivimate.youtube.YouTubeLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The link forms people paste or share, and the addresses built from them. */
@RunWith(RobolectricTestRunner::class)
class YouTubeLinkTest {
    @Test
    fun linkFormsGiveTheirVideoPlaylistAndStart() {
        val forms = mapOf(
            "https://www.youtube.com/watch?v=GardenTour1&t=1m30s" to "https://www.youtube.com/watch?v=GardenTour1&t=90",
            "youtu.be/GardenTour1?start=90" to "https://www.youtube.com/watch?v=GardenTour1&t=90",
            "https://m.youtube.com/shorts/GardenTour1" to "https://www.youtube.com/watch?v=GardenTour1",
            "https://music.youtube.com/playlist?list=PLbakingBasics01" to "https://www.youtube.com/playlist?list=PLbakingBasics01",
            "GardenTour1" to "https://www.youtube.com/watch?v=GardenTour1",
        )
        // The link itself is the assertion message, so a failure names the form that broke.
        // canonical(false) gives the video form.
        forms.forEach { (link, canonical) -> assertEquals(link, canonical, YouTubeLink.parse(link).canonical(false)) }
        val both = YouTubeLink.parse("https://www.youtube.com/embed/GardenTour1?list=PLbakingBasics01")
        // canonical(true) prefers the playlist when a link carries both a video and a list.
        assertEquals("https://www.youtube.com/playlist?list=PLbakingBasics01", both.canonical(true))
        // A mix beside a video is dropped.
        assertEquals(null, YouTubeLink.parse("https://www.youtube.com/watch?v=GardenTour1&list=RDGardenTour1").playlistId)
    }

    @Test
    fun unusableLinksAndAddressesAreRefusedWithAReason() {
        val refused = mapOf(
            "https://vimeo.com/GardenTour1" to "Enter a YouTube video or playlist link",
            "https://www.youtube.com/playlist?list=RDGardenTour1" to "YouTube mixes change continuously; save individual videos or a regular playlist",
            "https://www.youtube.com/watch?v=short" to "This link has no YouTube video or playlist",
        )
        refused.forEach { (link, reason) -> assertEquals(reason, assertThrows(IllegalArgumentException::class.java) { YouTubeLink.parse(link) }.message) }
        // 1:02:03 is 3600 + 120 + 3 = 3723 seconds, and 1:05 is 65. A non-time label such as
        // "LIVE" gives 0.
        assertEquals(listOf(3723L, 65L, 0L), listOf("1:02:03", "1:05", "LIVE").map(YouTubeLink::timestamp))
        assertEquals("https://player.example/e/GardenTour1?s=90", YouTubeLink.playbackUrl("https://player.example/e/{id}?s={start}", "GardenTour1", 90))
        assertEquals("Use an https:// address", assertThrows(IllegalArgumentException::class.java) { YouTubeLink.playbackUrl("http://player.example/{id}", "GardenTour1", 0) }.message)
    }
}
