/*
 * Three small checks under Robolectric: M3U EXTINF attributes reach the Channel fields, the xtream
 * catch-up address fills its timeshift path, and a raw resource opens by its generated R id.
 */
package com.cyvevo.mytivimate

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    @Test
    fun playlistAttributesReachTheChannelFields() {
        val text = "#EXTM3U\n#EXTINF:-1 tvg-id=\"news.us\" catchup=\"append\" catchup-source=\"?utc={utc}\" catchup-days=\"3\" group-title=\"News\",News One\nhttp://host/live/1.ts\n"
        val c = PlaylistParser.parse(text, "http://host/list.m3u", "p1").single()
        // The four values are compared as one list, so a failure shows all of them at once.
        assertEquals(listOf("news.us", "append", "?utc={utc}", 3), listOf(c.epgId, c.catchupMode, c.catchupSource, c.catchupDays))
    }

    @Test
    fun xtreamCatchupAddressFillsTheTimeshiftTemplate() {
        val channel = Channel("c", "News", "", "http://host:8080/live/user/pass/42.ts", catchupMode = "xtream", catchupDays = 2)
        val start = 1_700_000_000_000L
        // The programme lasts 3,600,000 ms, and the expected path carries 60 after the
        // credentials; now lies one hour after the programme ends.
        val address = Catchup.address(channel, Programme("c", "News", start, start + 3_600_000L), now = start + 7_200_000L)
        assertEquals("http://host:8080/timeshift/user/pass/60/2023-11-14:22-13/42.ts", address)
    }

    @Test
    fun cohortResourceOpensByItsId() {
        // Collecting useLines into a set counts distinct lines only.
        val keys = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.espn_college_nov_10_12_2026).bufferedReader().useLines { it.toSet() }
        assertEquals(185, keys.size)
    }
}
