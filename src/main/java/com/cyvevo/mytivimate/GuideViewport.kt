package com.cyvevo.mytivimate

import kotlin.math.min

data class GuideViewport(
    val left: Float,
    val top: Float,
    val scale: Float,
) {
    companion object {
        // Fits a 960x540 guide into the given size, shrunk to 80..100 percent and centred.
        fun fit(
            width: Int,
            height: Int,
            percent: Int,
        ): GuideViewport {
            // The smaller ratio keeps the whole guide on screen. For example, 1920x1080 at 90
            // percent gives scale 1.8, left 96 and top 54.
            val fitScale = min(width / 960f, height / 540f)
            val maxScale = fitScale * percent.coerceIn(80, 100) / 100f
            return GuideViewport(
                (width - 960f * maxScale) / 2f,
                (height - 540f * maxScale) / 2f,
                maxScale,
            )
        }
    }
}
