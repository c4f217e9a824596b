/*
 * Tracks license time as a server-given moment advanced by a monotonic elapsed counter.
 * Checkpoints keep a wall-clock anchor so that restore can carry the time across restarts.
 */
package com.cyvevo.mytivimate.licensing

internal class LicenseClock {
  private var trustedAt = 0L
  private var elapsedAt = 0L
  private var wallAt: Long? = null
  private var trusted = false

  fun acceptServer(now: Long, elapsed: Long) {
    require(now > 0 && elapsed >= 0)
    trustedAt = now
    elapsedAt = elapsed
    wallAt = null
    trusted = true
  }

  fun restore(saved: ClockCheckpoint, wall: Long, elapsed: Long) {
    // A forward wall-clock move is added to the saved time, and a backward one adds nothing.
    val moved = wall - saved.wallAt
    trustedAt = saved.trustedAt + moved.coerceAtLeast(0)
    elapsedAt = elapsed
    wallAt = saved.wallAt.coerceAtLeast(wall)
    // The wall clock may have gone back by up to five minutes and still be trusted.
    trusted = saved.trustedAt > 0 && moved >= -5 * 60_000L
  }

  fun read(elapsed: Long): ClockReading {
    // If the counter is below the anchor, as after a reboot, progress is zero and the reading is
    // untrusted.
    val progress = (elapsed - elapsedAt).coerceAtLeast(0)
    return ClockReading(
      trustedAt + progress,
      trusted && elapsed >= elapsedAt
    )
  }

  fun checkpoint(wall: Long, elapsed: Long): ClockCheckpoint {
    val progress = (elapsed - elapsedAt).coerceAtLeast(0)
    // Set only once, to the wall time that matches elapsedAt.
    wallAt = wallAt ?: (wall - progress)
    return ClockCheckpoint(
      read(elapsed).now,
      requireNotNull(wallAt) + progress
    )
  }
}
