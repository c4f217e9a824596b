/*
 * Treats a channel as live transport only for http or https URLs ending in .ts, excluding
 * on-demand, catch-up, recording, movie, series and timeshift sources.
 */
package com.cyvevo.mytivimate

import java.net.URI

internal object LiveTransport {
    fun applies(channel: Channel, onDemand: Boolean): Boolean {
        if (onDemand || channel.id.contains(":catchup:") || channel.id.startsWith("recording-")) return false
        val uri = runCatching { URI(channel.url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme !in setOf("http", "https")) return false
        val path = uri.path.orEmpty().lowercase()
        return path.endsWith(".ts") && listOf("/movie/", "/series/", "/timeshift/").none(path::contains)
    }
}
