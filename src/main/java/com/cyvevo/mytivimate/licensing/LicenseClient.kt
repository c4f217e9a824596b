package com.cyvevo.mytivimate.licensing

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.cyvevo.mytivimate.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

class LicenseClient private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)
    // A key that does not parse leaves no verifier, so no token is ever accepted.
    private val verifier = runCatching { EntitlementVerifier.fromBase64Der(BuildConfig.LICENSE_PUBLIC_KEY) }.getOrNull()
    private val clock = LicenseClock()
    private val main = Handler(Looper.getMainLooper())
    private val busy = AtomicBoolean()
    @Volatile private var failures = 0
    @Volatile private var retryAt = 0L
    @Volatile private var entitlement: Entitlement? = null
    val deviceId: String = prefs.getString("device_id", null)?.takeIf { it.matches(Regex("[a-f0-9]{64}")) } ?: newDeviceId()
    @Volatile var pairingCode = ""
        private set
    @Volatile var pairingUntil = 0L
        private set
    @Volatile var error = if (verifier == null) KEY_UNREADABLE else ""
        private set

    init {
        entitlement = prefs.getString("token", null)?.let { verifier?.verify(it, deviceId) }
        if (entitlement == null) prefs.edit().remove("token").apply()
        val trustedAt = prefs.getLong("trusted_at", 0L)
        if (trustedAt > 0) clock.restore(ClockCheckpoint(trustedAt, prefs.getLong("wall_at", 0L)), System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }

    private fun newDeviceId(): String {
        val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val id = MessageDigest.getInstance("SHA-256").digest(seed).joinToString("") { "%02x".format(it) }
        prefs.edit().putString("device_id", id).commit()
        return id
    }

    private fun read() = synchronized(clock) { clock.read(SystemClock.elapsedRealtime()) }

    fun access(): Access {
        val current = entitlement ?: return Access.NOT_STARTED
        val reading = read()
        return current.access(reading.now, reading.trusted)
    }

    fun allowed() = !BuildConfig.LICENSE_ENABLED || access().fullFeatures

    fun summary(): String {
        val current = entitlement ?: return "Your free week has not started."
        val reading = read()
        return when (current.access(reading.now, reading.trusted)) {
            Access.TRIAL -> ((current.trialEndsAt - reading.now + Entitlement.DAY - 1) / Entitlement.DAY).let { "Free week: $it ${if (it == 1L) "day" else "days"} left." }
            Access.PAID -> "Paid until ${DateFormat.getDateInstance().format(Date(current.paidUntil))}."
            Access.EXPIRED -> "Your GF75 access has ended."
            Access.REVOKED -> "GF75 access for this TV was revoked."
            else -> "Connect to the internet so GF75 can check access."
        }
    }

    fun request(action: String, done: () -> Unit) {
        require(action == "start-trial" || action == "refresh" || action == "pair")
        // One request at a time; a call made meanwhile only refreshes the screen.
        if (!busy.compareAndSet(false, true)) {
            main.post(done)
            return
        }
        thread(isDaemon = true, name = "license") {
            val failure = try {
                exchange(action)
                null
            } catch (_: IOException) {
                "GF75 cannot reach the licence server. Check the internet connection."
            } catch (e: Exception) {
                e.message ?: "The licence server's answer could not be used."
            }
            error = failure ?: ""
            failures = if (failure == null) 0 else failures + 1
            retryAt = SystemClock.elapsedRealtime() + 60_000L * failures.coerceAtMost(60)
            busy.set(false)
            main.post(done)
        }
    }

    private fun exchange(action: String) {
        val connection = URL("${BuildConfig.LICENSE_ORIGIN}/api/$action").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("device", deviceId).toString().toByteArray()) }
            val code = connection.responseCode
            // Answers past 16 KiB are cut off and then fail to parse.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)?.use { input ->
                val bytes = ByteArray(16_384)
                var size = 0
                while (size < bytes.size) size += input.read(bytes, size, bytes.size - size).takeIf { it >= 0 } ?: break
                String(bytes, 0, size, Charsets.UTF_8)
            } ?: ""
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code !in 200..299) throw IllegalStateException(json.optString("error").ifBlank { "The licence server refused the request (HTTP $code)." })
            val token = json.optString("token")
            val verified = (verifier ?: throw IllegalStateException(KEY_UNREADABLE)).verify(token, deviceId)
                ?: throw IllegalStateException("The licence server's answer could not be verified.")
            prefs.edit().putString("token", token).apply()
            synchronized(clock) { clock.acceptServer(verified.issuedAt, SystemClock.elapsedRealtime()) }
            entitlement = verified
            checkpoint()
            if (action == "pair") {
                pairingCode = json.optString("code")
                pairingUntil = SystemClock.elapsedRealtime() + json.optLong("expiresIn") * 1000
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Never starts a trial: without a stored entitlement there is nothing to refresh.
     */
    fun refreshIfDue(done: () -> Unit) {
        val current = entitlement ?: return
        if (busy.get() || SystemClock.elapsedRealtime() < retryAt) return
        val reading = read()
        if (current.shouldRefresh(reading.now) || current.access(reading.now, reading.trusted) == Access.CONNECT) request("refresh", done)
    }

    fun checkpoint() {
        val saved = synchronized(clock) {
            val elapsed = SystemClock.elapsedRealtime()
            // An untrusted clock is not saved, so a restart cannot make it trusted.
            if (!clock.read(elapsed).trusted) return
            clock.checkpoint(System.currentTimeMillis(), elapsed)
        }
        prefs.edit().putLong("trusted_at", saved.trustedAt).putLong("wall_at", saved.wallAt).apply()
    }

    companion object {
        private const val KEY_UNREADABLE = "The licence key in this app cannot be read, so GF75 access cannot be verified."
        @Volatile private var instance: LicenseClient? = null

        fun get(context: Context): LicenseClient {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: LicenseClient(app).also { instance = it }
            }
        }

        fun allows(context: Context) = get(context).allowed()
    }
}
