package com.cyvevo.mytivimate

internal object Navigation {
    fun move(index: Int, delta: Int, count: Int, wrap: Boolean): Int {
        if (count <= 0) return 0
        val next = index + delta
        // With five items, index 0 and delta -1 gives 4 when wrapping and stays at 0 otherwise.
        return if (wrap) Math.floorMod(next, count) else next.coerceIn(0, count - 1)
    }

    // Held repeats speed up after 900 ms and again after 2 s. Mode 0 never
    // speeds up; mode 2 moves twice as far as the other modes.
    fun step(heldMillis: Long, repeat: Boolean, mode: Int): Int = when {
        !repeat || mode == 0 -> 1
        heldMillis >= 2_000L -> if (mode == 2) 20 else 10
        heldMillis >= 900L -> if (mode == 2) 10 else 5
        else -> 1
    }
}
