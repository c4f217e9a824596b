package com.cyvevo.mytivimate

import java.time.Instant
import java.time.ZoneId

object GuideJump {
  /**
   * Indices match target choices: 1 and 2 jump, while 0 and 3 stay at now.
   */
  val labels = listOf("Now", "Tonight", "Tomorrow", "Search")
  /** Choice 1 is tonight at 19:00 (never before now), 2 is tomorrow at 19:00; anything else stays at now. */
  fun target(choice: Int, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
    val local = Instant.ofEpochMilli(now).atZone(zone)
    return when (choice) {
      // After 19:00 today this stays at now rather than jumping back.
      1 -> maxOf(now, local.toLocalDate().atTime(19, 0).atZone(zone).toInstant().toEpochMilli())
      2 -> local.toLocalDate().plusDays(1).atTime(19, 0).atZone(zone).toInstant().toEpochMilli()
      else -> now
    }
  }
}
