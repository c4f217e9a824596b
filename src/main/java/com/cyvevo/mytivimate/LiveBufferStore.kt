/*
 * Keeps a rolling on-disk window of stream segment files and serves it as an HLS media playlist. A
 * writer gets a path from newFile, fills it, then calls publish, which appends the segment and
 * deletes the oldest ones once the time or byte limit is passed. Readers call playlist, which
 * blocks until segments exist, and then open a listed file by name. One lock guards all mutable
 * state, and its notifyAll wakes waiting playlist calls on publish, fail and close. discontinuity
 * raises the epoch stamped on later segments, and playlist turns each epoch step into a
 * discontinuity tag.
 */
package com.cyvevo.mytivimate

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

internal class LiveBufferStore(
    val directory: File,
    private var keepMs: Long = RETENTION_MS,
    private val maxBytes: Long = MAX_BYTES,
) {

    init {
        // mkdirs returns false when the directory already exists, so the isDirectory check accepts
        // an existing directory; otherwise construction fails with IllegalStateException.
        check(directory.mkdirs() || directory.isDirectory)
    }

    data class Segment(
        val sequence: Long,
        val durationMs: Long,
        val file: File,
        val bytes: Long,
        val epoch: Int,
    )

    private val lock = Object()
    private val segments = ArrayDeque<Segment>()
    private var fileSequence = 0L
    private var sequence = 0L
    private var epoch = 0
    private var totalMs = 0L
    private var bytes = 0L
    private var failure: IOException? = null
    private var closed = false

    fun newFile(): File {
        return File(directory, "${fileSequence++}.ts")
    }

    /**
     * Returns the epoch before the increment; only segments published afterwards carry the new
     * value.
     */
    fun discontinuity(): Int = synchronized(lock) { epoch++ }

    internal fun setRetentionMs(value: Long) {
        synchronized(lock) {
            // Accepts 10 s up to 30 min and throws IllegalArgumentException otherwise; nothing is
            // trimmed here, the next publish evicts against the new limit.
            require(value in 10_000..RETENTION_MS)
            keepMs = value
        }
    }

    fun publish(file: File, durationMs: Long) {
        synchronized(lock) {
            if (closed) {
                file.delete()
                return
            }
            if (durationMs <= 0 || file.length() > maxBytes) {
                throw IOException("Live buffer segment exceeds limit")
            }
            segments.addLast(Segment(sequence++, durationMs, file, file.length(), epoch))
            bytes += file.length()
            totalMs += durationMs
            // The size check always keeps the newest segment, even when it alone exceeds keepMs or
            // maxBytes.
            while (segments.size > 1 && (totalMs > keepMs || bytes > maxBytes)) {
                val expired = segments.removeFirst()
                bytes -= expired.bytes
                totalMs -= expired.durationMs
                expired.file.delete()
            }
            lock.notifyAll()
        }
    }

    fun playlist(requestedSequence: Long? = null): ByteArray = synchronized(lock) {
        // sequence is the next number to be assigned, so a blocking reload may ask for up to two
        // segments beyond it; anything further ahead is rejected.
        if (requestedSequence != null && (requestedSequence < 0 || requestedSequence > sequence + 2)) {
            throw IOException("Invalid live playlist sequence")
        }
        // A plain request waits up to 20 s for a first segment, and a blocking reload waits up to
        // 15 s for its sequence.
        val deadline = System.nanoTime() + if (requestedSequence == null) 20_000_000_000 else 15_000_000_000
        while (isWaiting(requestedSequence) && !closed && failure == null && System.nanoTime() < deadline) {
            // The 250 ms timeout rechecks the deadline even when no notifyAll arrives.
            lock.wait(250)
        }
        failure?.let { throw it }
        if (closed || isWaiting(requestedSequence)) {
            throw IOException("Live buffer unavailable")
        }
        val text = buildString {
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:3")
            appendLine("#EXT-X-TARGETDURATION:5")
            appendLine("#EXT-X-START:TIME-OFFSET=-15.000,PRECISE=NO")
            appendLine("#EXT-X-SERVER-CONTROL:CAN-BLOCK-RELOAD=YES")
            appendLine("#EXT-X-MEDIA-SEQUENCE:${segments.first().sequence}")
            // Example: the first segment has epoch 2 and later ones have 2, 2, 4, so the playlist
            // writes DISCONTINUITY-SEQUENCE:2 and then two discontinuity tags before the third
            // segment.
            var renderedEpoch = segments.first().epoch
            appendLine("#EXT-X-DISCONTINUITY-SEQUENCE:$renderedEpoch")
            segments.forEach { segment ->
                repeat(segment.epoch - renderedEpoch) { appendLine("#EXT-X-DISCONTINUITY") }
                renderedEpoch = segment.epoch
                // Locale.US keeps a dot as the decimal mark, so 4000 ms is written as 4.000.
                appendLine("#EXTINF:${String.format(Locale.US, "%.3f", segment.durationMs / 1000.0)},")
                appendLine(segment.file.name)
            }
        }
        text.toByteArray(Charsets.UTF_8)
    }

    /**
     * Waiting means nothing is stored yet, or the requested sequence has not been published.
     */
    private fun isWaiting(requestedSequence: Long?): Boolean =
        segments.isEmpty() || (requestedSequence != null && requestedSequence >= sequence)

    fun open(name: String): InputStream = synchronized(lock) {
        if (closed) {
            throw IOException("Live buffer closed")
        }
        // A name that has already been evicted, or was never listed, raises
        // BufferedVideoExpiredException.
        val segment = segments.firstOrNull { it.file.name == name } ?: throw BufferedVideoExpiredException()
        FileInputStream(segment.file)
    }

    fun fail(error: IOException) = synchronized(lock) {
        failure = error
        lock.notifyAll()
    }

    fun close() = synchronized(lock) {
        closed = true
        lock.notifyAll()
    }

    fun stats(): Pair<Long, Long> = synchronized(lock) {
        totalMs to bytes
    }

    companion object {
        const val RETENTION_MS = 30 * 60_000L
        const val GO_LIVE_RESERVE_MS = 15_000L
        const val SEGMENT_BYTES = 32L * 1024 * 1024
        const val MAX_BYTES = 4096L * 1024 * 1024
        const val FREE_RESERVE_BYTES = 256L * 1024 * 1024
        const val MIN_START_BYTES = SEGMENT_BYTES * 10

        /**
         * Example: 1024 MiB free minus the 256 MiB reserve and one 32 MiB segment gives 736 MiB.
         * With 100 MiB free, the result falls to the 32 MiB floor, and it is never more than 4096
         * MiB.
         */
        fun budgetForSpace(freeBytes: Long): Long =
            minOf(MAX_BYTES, (freeBytes - FREE_RESERVE_BYTES - SEGMENT_BYTES).coerceAtLeast(SEGMENT_BYTES))
    }
}
