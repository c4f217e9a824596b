/*
 * Tests a feed sync against the shared host fixtures. It imports a playlist link across pages,
 * records a failed import for a video the fixtures can't answer, and pairs a phone whose shared
 * link arrives and is cleared from the inbox. Every test uses the same "adult" client, enables or
 * pairs it, calls syncNow, and then reads the store, the entries and the status text.
 */
package com.cyvevo.mytivimate

import com.cyvevo.mytivimate.hosts.Hosts
import com.cyvevo.mytivimate.youtube.YouTubeFeedClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Links, playlists and the phone inbox as a feed sync brings them in. */
@RunWith(RobolectricTestRunner::class)
class YouTubeFeedSyncTest {
    /**
     * A client for the "adult" feed, created once per test instance from the application context.
     */
    private val client = YouTubeFeedClient.get(RuntimeEnvironment.getApplication(), "adult")

    @Test
    fun playlistLinkImportsItsItemsAcrossAContinuationPage() = Hosts(File("src/test/resources/hosts")).route().use {
        client.enable()
        // The link is only queued here. Nothing is fetched until syncNow runs.
        client.store.enqueue(url = "https://www.youtube.com/playlist?list=PLbakingBasics01")
        client.syncNow()
        val folder = client.store.lists().single()
        val entries = client.entries(folder.id)
        assertEquals("Baking basics", folder.name)
        // Durations are in seconds. For example, 3723 is 1:02:03. All three items must arrive,
        // including those the fixture serves on its continuation page.
        assertEquals(listOf("BreadBasic1" to 245L, "BreadBasic2" to 3723L, "BreadBasic3" to 462L), entries.map { it.video.id to it.video.duration })
        assertEquals("Added 3 videos", client.status)
    }

    @Test
    fun aLinkYouTubeCannotAnswerWaitsAsAFailedImport() = Hosts(File("src/test/resources/hosts")).route().use {
        client.enable()
        client.store.enqueue(url = "https://www.youtube.com/watch?v=Missing0001")
        client.syncNow()
        // The failure is kept on the queued import with a reason, not thrown.
        assertEquals("YouTube metadata is unavailable; try again later", client.store.imports().single().error)
        assertEquals("1 link need attention · Settings → Retry imports", client.status)
    }

    @Test
    fun pairedPhonesLinkArrivesAndIsAcknowledged() = Hosts(File("src/test/resources/hosts")).route().use {
        var address = ""
        // The callback receives an address that carries "#room=<room>&pair=<code>". The next lines
        // cut the room and pairing code out of it.
        client.connectPhone { address = it.getOrThrow() }
        // Lets the asynchronous pairing call finish and deliver its address.
        Screen.run(1_000)
        val room = address.substringAfter("#room=").substringBefore('&')
        // The phone joins the room with the pairing code and a label. Its reply holds the token
        // used for sharing.
        val phone = post("/api/feed/$room/join", JSONObject().put("pair", address.substringAfter("&pair=")).put("label", "Pixel"))
        // The shared link is sent with the phone's bearer token.
        post("/api/feed/$room/share", JSONObject().put("url", "https://youtu.be/GardenTour1"), phone.getString("phoneToken"))

        client.syncNow()
        assertEquals("A walk round the allotment", client.entry("GardenTour1")!!.video.title)
        val device = client.prefs.getString("device_token", "")!!
        // Read with the TV's own device token from prefs, the inbox is empty, which shows the sync
        // acknowledged the shared item.
        assertEquals(0, post("/api/feed/$room/inbox", JSONObject(), device).getJSONArray("items").length())

        var phones = emptyList<Pair<String, String>>()
        // Each phone is an (id, label) pair. The id is what revoke takes.
        client.phones { phones = it.getOrThrow() }
        Screen.run(300)
        assertEquals(listOf("Pixel"), phones.map { it.second })
        // After revoking the only phone, the next list comes back empty.
        client.revoke(phones.single().first) {}
        client.phones { phones = it.getOrThrow() }
        Screen.run(300)
        assertEquals(emptyList<Pair<String, String>>(), phones)
    }

    // The phone's side of the inbox.
    private fun post(path: String, body: JSONObject, token: String = ""): JSONObject {
        // Requests to this host go through the Hosts routing that each test sets up.
        val connection = URL("https://feed-inbox.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // With the default empty token, the header is just "Bearer ". This is how the join request
        // is sent.
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // The reply body is parsed as JSON. HttpURLConnection throws on an error status, which
        // fails the test.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
