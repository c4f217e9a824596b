package com.cyvevo.mytivimate

/** Seek step that grows with how long the key has been held, never below the configured step. */
object SeekAcceleration {
    fun step(heldMs: Long, configuredMs: Long): Long {
        val held = when {
            heldMs >= 12_000L -> 300_000L
            heldMs >= 8_000L -> 120_000L
            heldMs >= 5_000L -> 60_000L
            heldMs >= 2_000L -> 30_000L
            else -> 10_000L
        }
        return maxOf(configuredMs, held)
    }
}
