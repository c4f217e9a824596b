/*
 * Splits a live MPEG transport stream into segment files kept by LiveBufferStore. consume finds
 * 188-byte packets, and accept reads the PAT to find the PMT, then the PMT to find the PCR PID. It
 * turns PCR values into one 90 kHz clock and uses that clock to decide where each segment ends.
 * Each segment starts with the latest PAT and PMT packets. An optional replay fence can drop
 * packets, and close deletes a segment that was never finished.
 */
package com.cyvevo.mytivimate

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Rebuilds one PSI section for a PID from one or more packets; add returns true only on the packet
 * that completes the section.
 */
private class Table(private val pid: Int) {
    /**
     * Copies of the packets that carried the last complete section, written again at the start of
     * every segment.
     */
    var packets = emptyList<ByteArray>(); private set
    var section = ByteArray(0); private set
    private var collecting = false
    private val collected = ArrayList<ByteArray>()
    private val bytes = ByteArrayOutputStream()
    /**
     * Full section size in bytes, or -1 until the three header bytes have arrived.
     */
    private var expected = -1
    fun add(p: ByteArray): Boolean {
        // Packets whose adaptation_field_control has no payload bit add nothing.
        if (p[3].toInt() and 16 == 0) return false
        // Skips the adaptation field: its length byte plus that many bytes.
        var payloadStart = 4 + if (p[3].toInt() and 32 != 0) 1 + (p[4].toInt() and 255) else 0
        if (payloadStart >= 188) return false
        // payload_unit_start: skip the pointer field and start a new section, dropping any partial
        // one.
        if (p[1].toInt() and 64 != 0) { payloadStart += 1 + (p[payloadStart].toInt() and 255); bytes.reset(); collected.clear(); expected = -1; collecting = true }
        if (!collecting || payloadStart >= 188) return false
        collected += p.copyOf(); bytes.write(p, payloadStart, 188 - payloadStart)
        val b = bytes.toByteArray()
        // section_length (12 bits) plus the 3 header bytes, e.g. 0xB0 0x1D gives 29 + 3 = 32.
        if (b.size >= 3) expected = 3 + ((b[1].toInt() and 15) shl 8) + (b[2].toInt() and 255)
        // Declared sizes over 4096 are dropped until the next unit start.
        if (expected > 4096) { collecting = false; return false }
        if (expected >= 3 && b.size >= expected) { section = b.copyOf(expected); packets = collected.toList(); collecting = false; return true }
        return false
    }
}

internal class LiveTsSegmenter(
    private val store: LiveBufferStore,
    private val freeBytes: () -> Long = { Long.MAX_VALUE },
    private val replayFence: LiveReplayFence? = null
) : AutoCloseable {
    private val replay = replayFence?.reconnect()
    private val packet = ByteArray(188)
    private var filled = 0
    private var skipped = 0
    private var pmtPid = -1
    private var pcrPid = -1
    private val pat = Table(0)
    private var pmt: Table? = null
    private var initialSegment = store.stats().first == 0L
    private var firstVideoAccessClock: Long? = null
    private var videoClock = false
    private var current: File? = null
    private var output: OutputStream? = null
    private var lastRaw = -1L
    private var clock = 0L
    private var startClock = -1L
    private var currentBytes = 0L
    private var discardingReplay = false

    fun consume(data: ByteArray, offset: Int = 0, length: Int = data.size) {
        for (index in offset until offset + length) {
            val byte = data[index]
            // Outside a packet, bytes are skipped until the 0x47 sync byte. The skip count is kept
            // for the whole stream and throws once it passes 1,048,576.
            if (filled != 0 || byte == 71.toByte()) {
                packet[filled++] = byte
                if (filled == 188) { filled = 0; accept(packet) }
            } else if (++skipped > 1 shl 20) throw IOException("Not a supported transport stream")
        }
    }

    private fun accept(p: ByteArray) {
        val pid = ((p[1].toInt() and 31) shl 8) or (p[2].toInt() and 255)
        // Rejects packets that have the transport error flag set or any scrambling bits.
        if (p[1].toInt() and 128 != 0 || p[3].toInt() and 192 != 0) throw IOException("Unsupported transport packet")
        if (pid == 0 && pat.add(p)) {
            val s = pat.section; var i = 8
            // PAT entries are 4 bytes from offset 8, ending before the CRC. Program 0 is skipped.
            // The first real program's PMT PID is used, and a new Table is made only when that PID
            // changes.
            while (i + 3 < s.size - 4) { val prog = (s.u(i) shl 8) + s.u(i + 1); if (prog != 0) { val next = ((s.u(i + 2) and 31) shl 8) + s.u(i + 3); if (next != pmtPid) { pmtPid = next; pmt = Table(next) }; break }; i += 4 }
        }
        if (pid == pmtPid && pmt?.add(p) == true) pmt?.section?.takeIf { it.size >= 12 }?.let { s ->
            pcrPid = ((s.u(8) and 31) shl 8) + s.u(9)
            videoClock = false
            // Skips program_info_length to reach the stream loop, where each entry is 5 bytes plus
            // ES_info_length.
            var i = 12 + ((s.u(10) and 15) shl 8) + s.u(11)
            while (i + 4 < s.size - 4) {
                val elementPid = ((s.u(i + 1) and 31) shl 8) + s.u(i + 2)
                // The clock counts as video only if the PCR PID carries stream type 2, 0x1B or
                // 0x24.
                if (elementPid == pcrPid && s.u(i) in setOf(2, 0x1b, 0x24)) videoClock = true
                i += 5 + ((s.u(i + 3) and 15) shl 8) + s.u(i + 4)
            }
        }
        // A PCR needs an adaptation field of at least 7 bytes with the PCR flag set. The 33-bit
        // base is built from bytes 6–10, and the extension is ignored.
        val pcr = if (pid == pcrPid && p[3].toInt() and 32 != 0 && p.u(4) >= 7 && p.u(5) and 16 != 0)
            (p.u(6).toLong() shl 25) or (p.u(7).toLong() shl 17) or (p.u(8).toLong() shl 9) or (p.u(9).toLong() shl 1) or (p.u(10).toLong() shr 7)
        else null
        if (pcr != null) {
            discardingReplay = replay?.discard(pcr) == true
            if (discardingReplay) return
            // 33-bit clock difference, wrapped into the signed range around zero
            if (lastRaw >= 0) (Math.floorMod(pcr - lastRaw + (1L shl 32), 1L shl 33) - (1L shl 32)).also {
                // Steps that go backward or exceed 450,000 ticks (5 s) abort. Example: last
                // 2^33−100 and new 50 give a step of 150.
                if (it !in 0L..450_000L) throw IOException("Live transport clock changed")
                clock += it
            }
            lastRaw = pcr
            // The first segment waits until both PAT and PMT are complete.
            if (output == null && pat.packets.isNotEmpty() && pmt?.packets?.isNotEmpty() == true) begin()
            // Ticks divided by 90 give milliseconds.
            val duration = (clock - startClock) / 90
            val randomAccess = p.u(5) and 64 != 0
            val initialReady = initialSegment && firstVideoAccessClock?.let { clock - it >= 135_000L } == true
            // A segment is cut at a random-access packet once it is 2000 ms long, at 4000 ms in
            // any case, or for the first segment 135,000 ticks (1.5 s) after the first video
            // access point.
            if (output != null && (initialReady || duration >= 2000 && (randomAccess || duration >= 4000))) {
                if (duration > 5000) throw IOException("Live transport clock gap")
                // The file is closed before publish so the store gets the complete file.
                output!!.close(); output = null; store.publish(current!!, duration); initialSegment = false
                replayFence?.published(pcr)
                if (freeBytes() < LiveBufferStore.FREE_RESERVE_BYTES) throw IOException("Not enough room for live buffer")
                begin()
            }
        }
        // The packet that triggered a cut is written after begin, so it goes into the new segment.
        if (!discardingReplay) {
            output?.write(p)
            if (initialSegment && output != null && pcr != null && videoClock && p[5].toInt() and 64 != 0 && firstVideoAccessClock == null)
                firstVideoAccessClock = clock
            currentBytes += 188
            // A segment that grows past SEGMENT_BYTES means PCR never came.
            if (currentBytes > LiveBufferStore.SEGMENT_BYTES) throw IOException("Live transport has no usable clock")
        }
    }
    private fun ByteArray.u(index: Int) = this[index].toInt() and 255
    // Opens a new store file and resets the start clock and byte count before writing the tables.
    private fun begin() { current = store.newFile(); output = current!!.outputStream().buffered(65536); startClock = clock; currentBytes = 0; pat.packets.forEach(output!!::write); pmt!!.packets.forEach(output!!::write) }
    // An open output is an unpublished segment, so its file is removed.
    override fun close() { output?.let { it.close(); current?.delete() }; output = null }
}
