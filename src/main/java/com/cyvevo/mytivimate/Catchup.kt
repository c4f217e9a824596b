/*
 * Turns a channel and programme into a catch-up URL. It checks that the programme lies in the
 * catch-up window, picks a template by mode, then fills time placeholders and UTC date tokens. A
 * result with any leftover brace, or one that doesn't start with http, is rejected. Failures
 * surface as IllegalArgumentException from require, IllegalStateException for an unknown mode, or
 * URISyntaxException, since channel.url is parsed in every mode.
 */
package com.cyvevo.mytivimate

import java.net.URI
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Builds catch-up playback addresses for a channel's programme. */
object Catchup {
    @Throws(URISyntaxException::class)
    fun address(
        channel: Channel,
        programme: Programme,
        mode: String = channel.catchupMode,
        days: Int = channel.catchupDays,
        offsetSeconds: Int = 0,
        now: Long = System.currentTimeMillis(),
    ): String {
        // The start must be before now and no older than days × 86,400,000 ms, so days of 0 always
        // fails.
        require(days > 0 && programme.start < now && programme.start >= now - days * 86_400_000L) {
            "This programme is outside the available catch-up window."
        }
        val start = programme.start + offsetSeconds * 1_000L
        // A programme still running is cut off at now. For example, 10:00–11:00 with now at 10:30
        // gives a duration of 1800 s.
        val end = minOf(programme.end, now) + offsetSeconds * 1_000L
        val duration = ((end - start) / 1_000L).coerceAtLeast(1L)
        val uri = URI(channel.url)
        val source = when (mode) {
            "append", "default" -> when (mode) {
                "append" -> channel.url + channel.catchupSource
                else -> channel.catchupSource
            }
            "xtream" -> {
                val path = uri.rawPath.trim('/').split('/')
                val liveIndex = path.indexOfLast { it == "live" }
                val parts = if (liveIndex >= 0) path.drop(liveIndex + 1) else path.takeLast(3)
                require(parts.size == 3) { "This stream does not have an Xtream playback address." }
                val id = parts[2].substringBeforeLast('.')
                val extension = if (parts[2].endsWith(".m3u8")) "m3u8" else "ts"
                val prefix = if (liveIndex > 0) "/" + path.take(liveIndex).joinToString("/") else ""
                "${uri.scheme}://${uri.rawAuthority}$prefix/timeshift/${parts[0]}/${parts[1]}/" +
                    "{duration:60}/{Y}-{m}-{d}:{H}-{M}/$id.$extension"
            }
            else -> throw IllegalStateException("Catch-up is not configured for this channel.")
        }
        require(source.isNotBlank()) { "The playlist did not provide a catch-up address." }
        var built = source
        // Both ${name} and {name} forms are filled in, and duration:60 rounds up to minutes, so 61
        // s gives 2.
        mapOf(
            "utc" to start / 1_000L,
            "utcend" to end / 1_000L,
            "lutc" to now / 1_000L,
            "duration" to duration, "duration:60" to (duration + 59) / 60,
        ).forEach { (name, value) ->
            built = built.replace("\${$name}", value.toString()).replace("{$name}", value.toString())
        }
        built = built.replace("\${start}", (start / 1_000L).toString())
            .replace("\${end}", (end / 1_000L).toString())
            .replace("\${now}", (now / 1_000L).toString())
        // Case matters: {m} is the month and {M} the minute, both taken from the shifted start in
        // UTC.
        mapOf(
            "Y" to "yyyy", "m" to "MM", "d" to "dd",
            "H" to "HH", "M" to "mm", "S" to "ss",
        ).forEach { (name, pattern) ->
            val token = "{$name}"
            built = built.replace(token, SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(start)))
        }
        require(!built.contains('{') && built.startsWith("http")) {
            "This provider uses an unsupported catch-up address format."
        }
        return built
    }
}
