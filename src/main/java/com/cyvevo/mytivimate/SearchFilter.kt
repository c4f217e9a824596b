/*
 * Enum of labelled search filters where catalog accepts any kind for ALL, only "movie" for MOVIES,
 * and every other kind for SHOWS.
 */
package com.cyvevo.mytivimate

enum class SearchFilter(val label: String) {
    ALL("All"), MOVIES("Movies"), SHOWS("Shows"), CHANNELS("Channels"), GAMES("Games");

    fun catalog(kind: String) = this == ALL || this == if (kind == "movie") MOVIES else SHOWS
}
