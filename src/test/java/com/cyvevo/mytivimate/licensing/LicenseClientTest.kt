/*
 * Tests the licence client against the app's "license" preferences. A fresh install has a 64-hex
 * device id but no access and an unreadable-key error, and a trial request is refused under empty
 * hosts routing. A stored token that fails verification is dropped on load. Every test reads
 * access() and the static allows() check, and expects both to deny access.
 */
package com.cyvevo.mytivimate.licensing

import android.content.Context
import android.os.Looper
import com.cyvevo.mytivimate.hosts.Hosts
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseClientTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun noTokenIsNotStartedAndRefused() {
        // With no stored token, the client reports not started.
        val client = LicenseClient.get(app)
        assertEquals(Access.NOT_STARTED, client.access())
        assertFalse(client.allowed())
        assertFalse(LicenseClient.allows(app))
        assertTrue(client.deviceId.matches(Regex("[a-f0-9]{64}")))
        // The error is passed as the message, so a failure shows what it actually says.
        assertTrue(client.error, client.error.contains("licence key in this app cannot be read"))
    }

    @Test
    fun refusedRequestSetsError() {
        Hosts(folder.root).route().use {
            val client = LicenseClient.get(app)
            var done = false
            // The callback fires once the request is answered, whether it succeeds or fails.
            client.request("start-trial") { done = true }
            var waited = 0
            // Sleeps 10 ms and drains the main looper up to 1000 times, about ten seconds in all,
            // so a reply posted to the main thread gets run.
            while (!done && waited++ < 1_000) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(done)
            assertEquals("The licence server refused access for this TV.", client.error)
            assertEquals(Access.NOT_STARTED, client.access())
            assertFalse(LicenseClient.allows(app))
        }
    }

    @Test
    fun unverifiedTokenIsNotStored() {
        // 64 hex characters, the same form as a generated device id.
        val device = "ab".repeat(32)
        val day = 86_400_000L
        val payload = listOf("gf75-entitlement-v1", device, "$day", "$day", "${8 * day}", "0", "${2 * day}", "${3 * day}", "0", "5", "gf75-usd20-365d")
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The token is the base64url payload, a dot, and a filler 256-byte signature. This is the
        // "unverified" token of the test's name.
        val token = encoder.encodeToString(payload.joinToString("\n").toByteArray()) + "." + encoder.encodeToString(ByteArray(256) { 7 })
        val prefs = app.getSharedPreferences("license", Context.MODE_PRIVATE)
        // Stored before the client is created, so the client reads both values when it loads.
        prefs.edit().putString("device_id", device).putString("token", token).commit()
        val client = LicenseClient.get(app)
        assertEquals(device, client.deviceId)
        assertEquals(Access.NOT_STARTED, client.access())
        // Loading the client removed the unverified token from preferences.
        assertNull(prefs.getString("token", null))
        assertFalse(LicenseClient.allows(app))
    }
}
