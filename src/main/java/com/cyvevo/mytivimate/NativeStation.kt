/*
 * Holds a station's identity and derives a fingerprint from it.
 */
package com.cyvevo.mytivimate

data class NativeStation(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val edition: String = "",
    val free: Boolean? = null,
) {
    /**
     * Aliases are sorted first, so their order does not change the digest.
     */
    val fingerprint: String
        get() = NativeGuidePolicy.digest(
            listOf(id, name, edition, aliases.sorted().joinToString("\n"))
                .joinToString("\u0000"),
        )
}
