/*
 * Pairs a library item with its list of episodes.
 */
package com.cyvevo.mytivimate

data class MediaDetails(val item: LibraryItem, val episodes: List<Episode>)
