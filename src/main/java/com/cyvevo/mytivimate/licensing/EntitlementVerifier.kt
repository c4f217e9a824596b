/*
 * Checks a signed token with an RSA public key and parses the payload into an Entitlement bound to
 * the given device. It does this only if the SHA256withRSA signature over the raw payload bytes is
 * valid.
 */
package com.cyvevo.mytivimate.licensing

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class EntitlementVerifier(publicKey: PublicKey) {
    private val key: PublicKey = publicKey.also {
        require(it.algorithm == "RSA")
    }

    // Token layout: base64url(payload) "." base64url(signature); returns null on any failure.
    fun verify(token: String, deviceId: String): Entitlement? = try {
        // Size caps bound the work done before the signature check.
        require(token.length in 1..<8193)
        val segments = token.split('.')
        // The token needs exactly one dot and two non-empty, unpadded base64url segments.
        require(segments.size == 2 && segments.all { it.matches(Regex("[A-Za-z0-9_-]+")) })
        val decoder = Base64.getUrlDecoder()
        val payload = decoder.decode(segments[0])
        val signature = decoder.decode(segments[1])
        require(payload.size <= 1024 && signature.size in 256..<513)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(key)
        verifier.update(payload)
        require(verifier.verify(signature))
        // Content is inspected only after the signature passes, and only printable ASCII and
        // newline are allowed.
        require(payload.all { byte ->
            val value = byte.toInt()
            value == 10 || value in 32..<127
        })
        Entitlement.parse(payload.toString(Charsets.US_ASCII), deviceId)
    } catch (_: Exception) {
        null
    }

    companion object {
        /**
         * Expects standard Base64 of an X.509 key; unlike verify, failures here throw.
         */
        fun fromBase64Der(key: String): EntitlementVerifier {
            val factory = KeyFactory.getInstance("RSA")
            return EntitlementVerifier(factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key))))
        }
    }
}
