package com.cyvevo.mytivimate

// Counts bytes read from the expanded EPG stream and rejects data beyond 768 MiB.
internal class EpgInputStream(stream: java.io.FilterInputStream) : java.io.FilterInputStream(stream) {
    var bytes = 0L
    /**
     * The limit is 768 × 1024 × 1024 = 805,306,368 bytes. End-of-stream (-1) and zero-length reads
     * leave the count unchanged.
     */
    private fun account(n: Int): Int { if (n > 0) { bytes += n; require(bytes <= 768L * 1024L * 1024L) { "EPG exceeds expanded size limit" } }; return n }
    override fun read() = `in`.read().also { if (it >= 0) account(1) }
    override fun read(b: ByteArray, off: Int, len: Int) = account(`in`.read(b, off, len))
}
