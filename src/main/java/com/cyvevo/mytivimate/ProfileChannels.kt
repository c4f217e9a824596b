/*
 * Decides whether a channel is still approved for a profile by comparing a SHA-256 fingerprint of
 * its playlist, id, name and EPG id with the fingerprint stored beside that id, and entry builds
 * that stored form.
 */
package com.cyvevo.mytivimate

import java.security.MessageDigest

class ProfileChannels(entries: Set<String>) {
    /**
     * Splits on the last separator, so ids containing it still parse; a duplicate id keeps the
     * last entry's fingerprint.
     */
    private val approved = entries.associate { it.substringBeforeLast(UNIT_SEPARATOR) to it.substringAfterLast(UNIT_SEPARATOR) }

    /**
     * Changing the channel's playlist, name or EPG id changes its fingerprint, so it stops
     * matching.
     */
    fun allows(channel: Channel) = approved[channel.id] == fingerprint(channel)

    companion object {
        // Separates the channel id from its fingerprint in a stored entry.
        private const val UNIT_SEPARATOR = '\u001f'

        fun fingerprint(channel: Channel): String = MessageDigest.getInstance("SHA-256")
            .digest(listOf(channel.playlist, channel.id, channel.name, channel.epgId).joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }

        fun entry(channel: Channel) = channel.id + UNIT_SEPARATOR + fingerprint(channel)
    }
}
