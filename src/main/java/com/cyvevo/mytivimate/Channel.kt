/*
 * Holds a channel's stream address and catch-up settings.
 */
package com.cyvevo.mytivimate

/**
 * epgId defaults to id when no other value is given.
 */
data class Channel(
    val id: String, val name: String, val group: String, val url: String,
    val logo: String = "", val playlist: String = "",
    val epgId: String = id, val catchupMode: String = "", val catchupSource: String = "",
    val catchupDays: Int = 0,
)
