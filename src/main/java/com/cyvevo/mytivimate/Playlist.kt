/*
 * Holds a playlist's ID, name, source URL and optional guide URL.
 */
package com.cyvevo.mytivimate

data class Playlist(
    val id: String,
    val name: String,
    val url: String,
    val epg: String = ""
)
