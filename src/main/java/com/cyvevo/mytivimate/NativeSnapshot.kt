/*
 * Holds stations, programme rows and fetch times by key, and each is empty by default.
 */
package com.cyvevo.mytivimate

internal data class NativeSnapshot(
    val stations: Map<String, NativeStation> = emptyMap(),
    val rows: Map<String, List<Programme>> = emptyMap(),
    val fetched: Map<String, Long> = emptyMap(),
    val catalogueAt: Long = 0
)
