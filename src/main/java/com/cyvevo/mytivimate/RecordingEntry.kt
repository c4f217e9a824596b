/*
 * Holds one recording or bookmark and converts it to and from a JSONObject, so a list of entries
 * can be stored as a JSON array and read back with the same keys.
 */
package com.cyvevo.mytivimate

import org.json.JSONObject

data class RecordingEntry(
    val id: String,
    val title: String,
    val channel: String,
    val url: String,
    val start: Long,
    val end: Long,
    val kind: String = "recording",
    val state: String = "Scheduled",
    val bytes: Long = 0,
    val error: String = "",
    val mediaUri: String = "",
) {
    fun json() = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("channel", channel)
        .put("url", url)
        .put("start", start)
        .put("end", end)
        .put("kind", kind)
        .put("state", state)
        .put("bytes", bytes)
        .put("error", error)
        .put("mediaUri", mediaUri)

    companion object {
        // id, title, url, start and end are read with the getters, which throw JSONException when
        // the key is missing; the other fields fall back to the constructor defaults.
        fun from(o: JSONObject) = RecordingEntry(
            o.getString("id"), o.getString("title"), o.optString("channel"), o.getString("url"),
            o.getLong("start"), o.getLong("end"), o.optString("kind", "recording"),
            o.optString("state", "Scheduled"), o.optLong("bytes"), o.optString("error"),
            o.optString("mediaUri")
        )
    }
}
