/*
 * Picks the last watched channel if visible and allowed, else the first allowed visible favorite,
 * else null.
 */
package com.cyvevo.mytivimate

object StartupChannel {
    fun choose(
        visible: List<Channel>,
        last: String?,
        favorites: Set<String>,
        allowed: (Channel) -> Boolean = { true }
    ): Channel? =
        visible.firstOrNull { it.id == last && allowed(it) }
            ?: visible.firstOrNull { it.id in favorites && allowed(it) }
}
