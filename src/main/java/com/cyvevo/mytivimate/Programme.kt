/*
 * One scheduled programme on a channel, with times, description and optional ProgrammeGuide.
 */
package com.cyvevo.mytivimate

data class Programme(
    val channel: String,
    val title: String,
    val start: Long,
    val end: Long,
    val description: String = "",
    val guide: ProgrammeGuide? = null,
)
