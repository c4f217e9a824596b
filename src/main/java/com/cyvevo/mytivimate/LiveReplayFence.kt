/*
 * Records the last published raw PCR. After a reconnect, it hands out a Gate that drops incoming
 * data whose PCR lands just behind that point.
 */
package com.cyvevo.mytivimate

internal class LiveReplayFence {
    private var publishedEnd: Long? = null

    fun published(rawPcr: Long) {
        publishedEnd = rawPcr
    }

    fun reconnect(): Gate = Gate(publishedEnd)

    internal class Gate(private val boundary: Long?) {
        private var skipping = false
        private var decided = false

        fun discard(raw: Long): Boolean {
            val end = boundary ?: return false
            // Signed distance from the published end, wrapped over the 33-bit PCR range.
            val delta = (raw - end + 4_294_967_296L).mod(8_589_934_592L)
            val replayDepth = delta - 4_294_967_296L
            // The first PCR alone decides whether skipping starts. Skipping ends for good once the
            // PCR reaches the boundary or falls outside the window.
            if (!decided) {
                decided = true
                skipping = replayDepth in -4_050_000L..-1L
            }
            if (skipping && (replayDepth >= 0 || replayDepth < -4_050_000L)) {
                skipping = false
            }
            return skipping
        }
    }
}
