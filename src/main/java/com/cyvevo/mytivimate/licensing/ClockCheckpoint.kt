/*
 * Immutable pair of a trusted time and a wall time.
 */
package com.cyvevo.mytivimate.licensing

internal data class ClockCheckpoint(
    val trustedAt: Long,
    val wallAt: Long
)
