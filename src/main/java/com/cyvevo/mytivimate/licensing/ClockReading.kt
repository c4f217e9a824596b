/*
 * Immutable value pairing a time reading with whether it is trusted.
 */
package com.cyvevo.mytivimate.licensing

internal data class ClockReading(
    val now: Long,
    val trusted: Boolean
)
