/*
 * Returns the milliseconds since the previous call only when the same non-null target was sampled
 * then and the gap is 1–3000 ms. Otherwise it returns 0.
 */
package com.cyvevo.mytivimate

class ViewingTimer {
    private var previous: String? = null
    private var at = -1L

    fun sample(target: String?, elapsedMs: Long): Long {
        val elapsed = elapsedMs - at
        val bounded = if (target != null && target == previous && at >= 0 && elapsed in 1..3_000) elapsed else 0L
        previous = target
        at = elapsedMs
        return bounded
    }
}
