/*
 * Holds one episode's identifiers, season and number, title, extension and optional plot.
 */
package com.cyvevo.mytivimate

data class Episode(val id: String, val season: Int, val number: Int, val title: String, val extension: String, val plot: String = "")
