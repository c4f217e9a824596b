/*
 * Converts library entries to and from flat JSON objects: json() writes all twenty properties as
 * strings under keys named after them, and LibraryItem.from reads them back, so an item survives a
 * round trip unchanged.
 */
package com.cyvevo.mytivimate

import org.json.JSONObject

/** A library entry that can be written to and read back from JSON. */
data class LibraryItem(
    val id: String,
    val source: String,
    val remoteId: String,
    val kind: String,
    val name: String,
    val category: String,
    val poster: String = "",
    val rating: String = "",
    val year: String = "",
    val extension: String = "mp4",
    val direct: String = "",
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val trailer: String = "",
    val backdrop: String = "",
    val duration: String = "",
    val added: String = "",
    val language: String = ""
) {
    /**
     * Builds a new JSONObject on each call, so later edits to the returned object do not touch the
     * item.
     */
    fun json() = JSONObject().apply {
        // Each key here must match the key read in from(); renaming one side alone makes that
        // field come back empty or, for "id", makes reading fail.
        listOf(
            "id" to id, "source" to source, "remoteId" to remoteId, "kind" to kind,
            "name" to name, "category" to category, "poster" to poster, "rating" to rating,
            "year" to year, "extension" to extension, "direct" to direct, "plot" to plot,
            "cast" to cast, "director" to director, "genre" to genre, "trailer" to trailer,
            "backdrop" to backdrop, "duration" to duration, "added" to added, "language" to language
        ).forEach { (key, value) -> put(key, value) }
    }

    companion object {
        /**
         * Only "id" is required, since getString throws JSONException when it is missing; other
         * fields fall back to an empty string, except extension, which falls back to "mp4" like
         * the constructor default.
         */
        fun from(o: JSONObject) = LibraryItem(
            id = o.getString("id"),
            source = o.optString("source"),
            remoteId = o.optString("remoteId"),
            kind = o.optString("kind"),
            name = o.optString("name"),
            category = o.optString("category"),
            poster = o.optString("poster"),
            rating = o.optString("rating"),
            year = o.optString("year"),
            extension = o.optString("extension", "mp4"),
            direct = o.optString("direct"),
            plot = o.optString("plot"),
            cast = o.optString("cast"),
            director = o.optString("director"),
            genre = o.optString("genre"),
            trailer = o.optString("trailer"),
            backdrop = o.optString("backdrop"),
            duration = o.optString("duration"),
            added = o.optString("added"),
            language = o.optString("language")
        )
    }
}
