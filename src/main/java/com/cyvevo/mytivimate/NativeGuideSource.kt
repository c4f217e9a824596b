/*
 * Lists guide sources and their refresh and stale windows. Most refresh after six hours, and Prime
 * refreshes after two.
 */
package com.cyvevo.mytivimate

enum class NativeGuideSource(
    val label: String,
    val refreshHours: Int = 6,
    val staleHours: Int = 12,
    val platform: String = ""
) {
    SLING("Sling"),
    FUBO("Fubo"),
    DIRECTV("DIRECTV"),
    PRIME("Prime Video", 2, 4, "PRIME"),
    ROKU("Roku", platform = "ROKU"),
    TUBI("Tubi", platform = "TUBI");

    val key get() = name.lowercase()
    /**
     * Six hours gives 21,600,000 ms.
     */
    val refreshMs get() = refreshHours * 3_600_000L
}
