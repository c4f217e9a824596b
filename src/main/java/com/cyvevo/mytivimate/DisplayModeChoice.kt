package com.cyvevo.mytivimate

import kotlin.math.abs
import kotlin.math.round

/** Picks the display mode that best fits a requested resolution and frame rate. */
object DisplayModeChoice {
    fun choose(
        modes: List<ScreenMode>,
        current: ScreenMode,
        width: Int,
        height: Int,
        fps: Float,
        refresh: Boolean,
        resolution: Boolean
    ): ScreenMode? {
        // Null when neither refresh rate nor resolution may change.
        if (!refresh && !resolution) return null
        val candidates = if (resolution && width > 0 && height > 0) {
            fun distance(mode: ScreenMode) = abs(mode.width - width) + abs(mode.height - height)
            // Every mode at the smallest width-plus-height difference is kept. An empty list gives
            // null.
            val nearest = modes.minOfOrNull(::distance) ?: return null
            modes.filter { distance(it) == nearest }
        } else modes.filter { it.width == current.width && it.height == current.height }
        return if (refresh) {
            if (!fps.isFinite() || fps <= 0f) return null
            // Keep rates that are whole multiples of fps; prefer the closest fit, then the current mode, then the lowest rate.
            candidates.filter {
                val ratio = it.rate / fps
                // Rates below fps are excluded. With fps 23.976, 47.952 gives ratio 2.0 and is
                // kept, while 60 gives 2.50 and is dropped.
                ratio >= 0.99f && abs(ratio - round(ratio)) < 0.02f
            }.minWithOrNull(
                compareBy<ScreenMode> { abs(it.rate / fps - round(it.rate / fps)) }
                    .thenBy { if (it.id == current.id) 0 else 1 }
                    .thenBy { it.rate }
            )
        } else candidates.minByOrNull { abs(it.rate - current.rate) }
    }
}
