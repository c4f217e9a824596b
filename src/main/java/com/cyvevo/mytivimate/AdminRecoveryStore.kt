/*
 * Handles Admin PIN recovery requests under one lock shared by all instances. Enrolling proves the
 * current PIN, and resetting proves the recovery key and sets a new PIN. Checks run in a fixed
 * order (enabled flag, lockout, new-PIN input, then proof), so early rejections never count as
 * failures. Each accepted request stores the digest of a freshly made key and returns that key
 * only in the 200 reply.
 */
package com.cyvevo.mytivimate

import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64

/**
 * Keeps a digest of the Admin PIN recovery key. Each accepted request rotates
 * the key, and the new key is only returned in that reply.
 */
class AdminRecoveryStore(private val prefs: SharedPreferences) {
    data class Reply(val code: Int, val message: String, val key: String? = null)

    /**
     * True only when the stored digest is exactly 64 lowercase hex characters; a missing value
     * reads as empty and gives false.
     */
    fun ready(): Boolean = prefs.getString(HASH, "").orEmpty().matches(Regex("[a-f0-9]{64}"))

    fun submit(
        enroll: Boolean,
        proof: String,
        pin: String,
        confirm: String,
        now: Long = System.currentTimeMillis(),
    ): Reply = synchronized(lock) {
        if (!prefs.getBoolean("enabled", false)) {
            return@synchronized Reply(409, "Set up an Admin PIN on the TV first.")
        }
        if (now < prefs.getLong("recovery_blocked_until", 0L)) {
            return@synchronized Reply(429, "Wait 30 seconds before trying again.")
        }
        /**
         * Only resets check the new PIN here, and a bad PIN is rejected without adding to the
         * failure count.
         */
        if (!enroll && (!AdminRecoverySecrets.validPin(pin) || pin != confirm)) {
            return@synchronized Reply(400, "Enter the same new PIN twice, using 4–8 digits.")
        }

        // Enrolling checks the current Admin PIN; resetting checks the recovery key.
        val accepted = if (enroll) {
            AdminRecoverySecrets.validPin(
                proof,
                prefs.getString("salt", "").orEmpty(),
                prefs.getString("hash", "").orEmpty(),
            )
        } else {
            AdminRecoverySecrets.matches(proof, prefs.getString(HASH, "").orEmpty())
        }
        if (!accepted) {
            // The fifth failure in a row blocks for 30 seconds and resets the count to 0. For
            // example, four stored failures plus this one gives 5, so recovery_blocked_until
            // becomes now + 30000.
            val failures = prefs.getInt("recovery_failures", 0) + 1
            val block = failures >= 5
            prefs.edit()
                .putInt("recovery_failures", if (block) 0 else failures)
                .putLong("recovery_blocked_until", if (block) now + 30_000L else 0L)
                .commit()
            return@synchronized Reply(
                403,
                if (enroll) "That Admin PIN was not accepted." else "That recovery key was not accepted. Use the key saved for this TV.",
            )
        }

        val key = AdminRecoverySecrets.newKey()
        val committed = prefs.edit()
            .putString(HASH, AdminRecoverySecrets.digest(key))
            .putInt("recovery_failures", 0)
            .putLong("recovery_blocked_until", 0L)
            .also { editor ->
                if (!enroll) {
                    // A reset writes a fresh 16-byte salt, the new PIN hash and its length in the
                    // same edit as the new key digest.
                    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                    val hash = AdminRecoverySecrets.hash(pin, salt)
                    editor.putString("salt", Base64.getEncoder().encodeToString(salt))
                        .putString("hash", Base64.getEncoder().encodeToString(hash))
                        .putInt("pin_length", pin.length)
                }
            }
            .commit()
        /**
         * commit() is synchronous, and when it reports false the key is withheld and the reply is
         * 503.
         */
        if (!committed) Reply(503, "The TV could not save the change. Try again.")
        else Reply(
            200,
            if (enroll) "Recovery is ready. Your Admin PIN has not changed."
            else "Your Admin PIN has been changed. Unlock the Default profile on the TV with your new PIN.",
            key,
        )
    }

    companion object {
        const val HASH = "recovery_hash"
        /**
         * Shared by every instance, so concurrent submits in one process run one at a time.
         */
        private val lock = Any()
    }
}
