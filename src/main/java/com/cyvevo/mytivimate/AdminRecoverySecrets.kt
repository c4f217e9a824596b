/*
 * Creates and checks admin recovery keys and PINs. A recovery key is 32 hex digits, normalized and
 * then compared as a lowercase SHA-256 hex digest. A PIN of 4 to 8 digits is stretched with salted
 * PBKDF2 and compared against a Base64-encoded hash. Malformed input yields null or false rather
 * than an exception.
 */
package com.cyvevo.mytivimate

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal object AdminRecoverySecrets {
    fun newKey(): String {
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // The 16 random bytes become 32 uppercase hex characters, split into eight dash-joined
        // groups of four, such as "0A1B-2C3D-…".
        return bytes.joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }

    fun normalize(value: String): String? {
        // Stripping whitespace and dashes lets the grouped and compact forms normalize alike.
        // Anything other than exactly 32 hex digits gives null.
        val compact = value.replace(Regex("[\\s-]"), "").uppercase(Locale.ROOT)
        return compact.takeIf { it.matches(Regex("[0-9A-F]{32}")) }
    }

    fun digest(value: String): String? = normalize(value)?.let {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.US_ASCII))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    fun matches(key: String, expected: String): Boolean {
        val actual = digest(key) ?: return false
        // `expected` must use the same lowercase 64-character form that `digest` produces.
        if (!expected.matches(Regex("[a-f0-9]{64}"))) return false
        return MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))
    }

    fun validPin(pin: String): Boolean = pin.matches(Regex("[0-9]{4,8}"))

    fun hash(pin: String, salt: ByteArray): ByteArray {
        val chars = pin.toCharArray()
        // With 20,000 iterations and a 256-bit key length, the encoded result is 32 bytes.
        val spec = PBEKeySpec(chars, salt, 20_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun validPin(pin: String, salt: String, expected: String): Boolean {
        if (!validPin(pin)) return false
        // Invalid Base64 in `salt` or `expected` is caught here and reported as false.
        return runCatching {
            val actual = hash(pin, Base64.getMimeDecoder().decode(salt))
            MessageDigest.isEqual(actual, Base64.getMimeDecoder().decode(expected))
        }.getOrDefault(false)
    }
}
