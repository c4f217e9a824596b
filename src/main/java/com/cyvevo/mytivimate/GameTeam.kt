/*
 * Holds a team's id, display name and alternative names.
 */
package com.cyvevo.mytivimate

data class GameTeam(
    val id: String,
    val name: String,
    val aliases: List<String>,
)
