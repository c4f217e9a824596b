/*
 * Plays a live HLS item from a local on-disk buffer. A background writer pulls the item's own
 * stream from an upstream DataSource and feeds the bytes through LiveTsSegmenter into a
 * LiveBufferStore. The player reads a playlist and segments back from that store through
 * LocalSource, using a URI unique to each session. LiveBufferSource starts the session's writer on
 * prepare, stops it on release, and rewrites the timeline so the player still sees the caller's
 * MediaItem. Writers from every session share one thread and publish their progress into companion
 * fields that other code reads.
 */
package com.cyvevo.mytivimate

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ForwardingTimeline
import androidx.media3.exoplayer.source.WrappingMediaSource
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Wraps an HlsMediaSource whose item points at the session's local playlist URI. Its live
 * configuration pins playback speed at 1 and asks for a GO_LIVE_RESERVE_MS offset from the live
 * edge.
 */
internal class LiveBufferSource private constructor(
    original: MediaItem,
    private val session: Session,
) : WrappingMediaSource(
    HlsMediaSource.Factory(DataSource.Factory {
        /**
         * Every loader the HLS source creates gets its own LocalSource with its own stream state,
         * all reading the same session.
         */
        LocalSource(session)
    }).createMediaSource(
        original.buildUpon()
            .setUri(session.uri)
            .setMimeType("application/x-mpegURL")
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(LiveBufferStore.GO_LIVE_RESERVE_MS)
                    .setMinPlaybackSpeed(1f)
                    .setMaxPlaybackSpeed(1f)
                    .build()
            )
            .build()
    )
) {
    // Kept so getMediaItem and the forwarded timeline report the caller's item, not the child item
    // rewritten to the local URI.
    private val original = original

    // The session is built before the superclass, because the child item needs the session's uri.
    constructor(
        item: MediaItem,
        factory: DataSource.Factory,
        cache: File,
        keepMs: Long = LiveBufferStore.RETENTION_MS,
    ) : this(
        item,
        Session(
            item = item,
            factory = factory,
            cache = cache,
            keepMs = keepMs,
        )
    )

    override fun getMediaItem(): MediaItem = original

    // Queues the writer before the child source begins loading, so buffering starts as early as
    // possible.
    override fun prepareSourceInternal() {
        session.start()
        super.prepareSourceInternal()
    }

    // The stop happens first so the running writer sees itself stopped and exits before the child
    // is torn down.
    override fun releaseSourceInternal() {
        session.stop()
        super.releaseSourceInternal()
    }

    override fun onChildSourceInfoRefreshed(timeline: Timeline) {
        refreshSourceInfo(
            object : ForwardingTimeline(timeline) {
                override fun getWindow(
                    windowIndex: Int,
                    window: Window,
                    defaultPositionProjectionUs: Long,
                ): Window {
                    return super.getWindow(windowIndex, window, defaultPositionProjectionUs).also { dvrWindow ->
                        // Report the original item and cap the live offset at the buffered duration.
                        dvrWindow.mediaItem = original
                        // Window durationMs is negative when unknown, so the cap only applies once
                        // some length is known. For example, with a 10 000 ms reserve and 6 000 ms
                        // buffered, the target offset becomes 6 000 ms.
                        if (dvrWindow.durationMs > 0) {
                            dvrWindow.liveConfiguration = dvrWindow.liveConfiguration
                                ?.buildUpon()
                                ?.setTargetOffsetMs(minOf(LiveBufferStore.GO_LIVE_RESERVE_MS, dvrWindow.durationMs))
                                ?.build()
                        }
                    }
                }
            }
        )
    }

    // Refusing updates makes the player build a new source, and so a fresh session, for any
    // changed item.
    override fun canUpdateMediaItem(item: MediaItem): Boolean = false

    // Owns one buffer folder, the store in it, and the lifecycle of the writer that fills it. A
    // single Session can be started and stopped several times.
    private class Session(
        val item: MediaItem,
        val factory: DataSource.Factory,
        cache: File,
        private val keepMs: Long,
    ) {
        private val parent = File(cache, "live-buffer")
        /**
         * The random id names the folder and is also the URI host. LocalSource rejects any URI
         * whose host differs, and newStore's cleanup only removes folders with this 36-character
         * shape.
         */
        private val id = UUID.randomUUID().toString()
        private val folder = File(parent, id)
        /**
         * The scheme must match the check in LocalSource.open.
         */
        val uri: Uri = Uri.parse("gf75buffer://$id/index.m3u8")
        /**
         * Replaced by start() and read by LocalSource, so it is volatile.
         */
        @Volatile var store = newStore(parent, folder, keepMs)
        /**
         * One fence is shared by every segmenter this session creates, across reconnects and
         * restarts.
         */
        private val replayFence = LiveReplayFence()
        // The player releases and prepares the same source again, so each start is numbered and
        // stop() ends every start so far. Writers run one at a time, so `stopped` belongs to the
        // writer now running.
        @Volatile private var starts = 0
        @Volatile private var stops = 0
        /**
         * Only the writer thread reads and writes this field, so it needs no volatile.
         */
        private var running = 0
        /**
         * For example, after start, stop, start, the counts are starts 2, stops 1 and running 2,
         * so the second run is live. Calling stop again sets stops to 2, which stops it.
         */
        private val stopped get() = stops >= running
        /**
         * Published so stop() can close the connection from another thread while the writer is
         * blocked in read.
         */
        @Volatile private var upstream: DataSource? = null

        fun start() {
            val run = ++starts
            // A start after a stop replaces the closed store; this writer keeps its own.
            if (run > 1) store = newStore(parent, folder, keepMs)
            // The writer keeps the store that was current when it was queued, even if a later
            // start replaces the field.
            val store = store
            // Runs are queued on one thread, so a run begins only after the previous writer has
            // returned and deleted the folder. A run queued before a stop exits at once.
            writers.execute {
                // Binds stopped to this run's number for the rest of this block.
                running = run
                var retries = 0
                var wasOpen = false
                try {
                    if (stopped) return@execute
                    // The previous writer deletes the folder as it exits.
                    folder.mkdirs()
                    // The message is listed in the failure messages below, so it is reported as
                    // written.
                    if (folder.usableSpace < LiveBufferStore.MIN_START_BYTES) {
                        throw IOException("Not enough room for live buffer")
                    }
                    // Statistics are reset each run, so they describe only the newest writer.
                    latestStore = store
                    lastByteAtMs = 0L
                    maxReadGapMs = 0L
                    receivedBytes = 0L
                    pendingReadAtMs = 0L
                    pendingWriteAtMs = 0L
                    maxReadCallMs = 0L
                    maxWriteMs = 0L
                    // Each pass opens one upstream connection and reads it until it fails or stop
                    // arrives.
                    while (!stopped) {
                        val source = factory.createDataSource()
                        upstream = source
                        var failure: Exception? = null
                        var activeAt = 0L
                        var responseReceived = false
                        try {
                            activeAt = System.nanoTime()
                            // Checked again after creating the source, since stop may have arrived
                            // in between.
                            if (stopped) return@execute
                            // Opens the item's own URI. A missing localConfiguration throws
                            // IllegalStateException, which is not recoverable and ends up reported
                            // by its class name.
                            source.open(DataSpec(checkNotNull(item.localConfiguration).uri))
                            networkOpens.incrementAndGet()
                            // Set only after open succeeds, so the decrement in finally matches
                            // exactly one increment.
                            responseReceived = true
                            activeConnections.incrementAndGet()
                            if (wasOpen) reconnects.incrementAndGet()
                            wasOpen = true
                            // Each connection gets a fresh segmenter, which use closes when the
                            // connection ends.
                            LiveTsSegmenter(
                                store = store,
                                freeBytes = folder::getUsableSpace,
                                replayFence = replayFence,
                            ).use { segmenter ->
                                val buffer = ByteArray(64 * 1024)
                                while (!stopped) {
                                    val readAt = SystemClock.elapsedRealtime()
                                    // Nonzero only while a read is blocked, so outside readers can
                                    // see how long the current read has waited.
                                    pendingReadAtMs = readAt
                                    val count = try {
                                        source.read(buffer, 0, buffer.size)
                                    } finally {
                                        pendingReadAtMs = 0L
                                    }
                                    val receivedAt = SystemClock.elapsedRealtime()
                                    maxReadCallMs = maxOf(maxReadCallMs, receivedAt - readAt)
                                    when {
                                        // End of input becomes an error whose message is on the
                                        // recoverable list, which triggers a reconnect. Other
                                        // counts of zero or less are simply retried.
                                        count == C.RESULT_END_OF_INPUT -> throw IOException("Live source ended")
                                        count <= 0 -> continue
                                    }
                                    // The first read of a run is skipped because the field was
                                    // reset to 0. Later gaps, including time spent reconnecting,
                                    // are measured.
                                    if (lastByteAtMs != 0L) {
                                        maxReadGapMs = maxOf(maxReadGapMs, receivedAt - lastByteAtMs)
                                    }
                                    lastByteAtMs = receivedAt
                                    receivedBytes += count
                                    pendingWriteAtMs = receivedAt
                                    try {
                                        segmenter.consume(buffer, 0, count)
                                    } finally {
                                        // Records the time consume took even when it throws.
                                        maxWriteMs = maxOf(
                                            maxWriteMs,
                                            SystemClock.elapsedRealtime() - receivedAt,
                                        )
                                        pendingWriteAtMs = 0L
                                    }
                                }
                            }
                        } catch (error: Exception) {
                            failure = error
                        } finally {
                            runCatching { source.close() }
                            if (responseReceived) activeConnections.decrementAndGet()
                            upstream = null
                        }
                        // A null failure means the inner loop ended because of stop. The continue
                        // hands control back to the outer check, which then exits.
                        val error = failure ?: continue
                        // Errors caused by stop closing the source are not reported.
                        if (stopped) break
                        val sourceFailure = error as? HttpDataSource.HttpDataSourceException
                        val status = error as? HttpDataSource.InvalidResponseCodeException
                        // The && binds tighter than ||. An HttpDataSourceException is recoverable
                        // unless it carries a response code other than 429 or 5xx. Any exception
                        // whose message is in the set is also recoverable. For example, 503
                        // retries, 404 fails, and "Live source ended" retries.
                        val recoverable = sourceFailure != null &&
                            (status == null || status.responseCode == 429 || status.responseCode >= 500) ||
                            error.message in setOf(
                                "Live source ended",
                                "Live transport clock changed",
                                "Live transport clock gap",
                            )
                        if (!recoverable) throw error
                        val now = System.nanoTime()
                        // The count resets when the failed attempt had started over 30 s earlier.
                        // Only quick repeated failures add up, and the third one ends the run.
                        if (now - activeAt > 30_000_000_000L) {
                            retries = 0
                        }
                        retries += 1
                        if (retries > 2) throw error
                        // HTTP code first, then the network reason, then the bare message.
                        lastRetryReason = status?.let { "HTTP ${it.responseCode}" }
                            ?: sourceFailure?.let { "Network code ${it.reason}" }
                            ?: error.message.orEmpty()
                        // Mark a break in the buffered stream before reconnecting.
                        store.discontinuity()
                        // The back-off grows with each retry: 500 ms, then 1000 ms.
                        if (!stopped) Thread.sleep(retries * 500L)
                    }
                } catch (error: Exception) {
                    // Failures after stop stay silent. Otherwise the reason is recorded and the
                    // store is failed, so readers get a generic IOException.
                    if (!stopped) {
                        lastFailure = when (error) {
                            is HttpDataSource.InvalidResponseCodeException -> "HTTP ${error.responseCode}"
                            is HttpDataSource.HttpDataSourceException ->
                                "Network code ${error.reason}, type ${error.type}, cause ${error.cause?.javaClass?.simpleName}"
                            else -> {
                                val safeMessages = setOf(
                                    "Live buffer segment exceeds limit",
                                    "Not enough room for live buffer",
                                    "Not a supported transport stream",
                                    "Unsupported transport packet",
                                    "Live transport clock changed",
                                    "Live transport clock gap",
                                    "Live transport has no usable clock",
                                    "Live source ended",
                                )
                                // Only these known messages are copied; any other error is reduced
                                // to its class name.
                                error.message?.takeIf { it in safeMessages } ?: error::class.java.simpleName
                            }
                        }
                        store.fail(IOException("Live buffer unavailable"))
                    }
                } finally {
                    // Any upstream still open is closed, and the folder is removed as the writer
                    // exits.
                    runCatching { upstream?.close() }
                    upstream = null
                    folder.deleteRecursively()
                    // Cleared only if no newer run has published its own store.
                    if (latestStore === store) latestStore = null
                }
            }
        }

        /**
         * Setting stops to starts ends every run so far, including any still queued.
         */
        fun stop() {
            stops = starts
            store.close()
            val source = upstream
            // The close runs on another pool so the caller does not wait on it. It also unblocks a
            // writer stuck in read.
            closers.execute { runCatching { source?.close() } }
        }
    }

    // Serves the session's playlist and numbered segments from its current store, one open stream
    // at a time.
    private class LocalSource(val session: Session) : DataSource {
        private var stream: InputStream? = null
        private var uri: Uri? = null
        private var remaining = 0L

        override fun addTransferListener(listener: TransferListener) = Unit

        override fun open(spec: DataSpec): Long {
            // Clears any previous stream, so the same instance can be reopened.
            close()
            uri = spec.uri
            if (spec.uri.scheme != "gf75buffer" || spec.uri.host != session.uri.host) {
                throw IOException("Unknown live buffer")
            }
            val name = spec.uri.lastPathSegment.orEmpty()
            val opened = when {
                name == "index.m3u8" -> {
                    // _HLS_msn is the low-latency HLS media sequence query. A non-numeric value is
                    // rejected, and an absent one passes null.
                    val msnParameter = spec.uri.getQueryParameter("_HLS_msn")
                    val msn = msnParameter?.toLongOrNull()
                    if (msnParameter != null && msn == null) {
                        throw IOException("Invalid live playlist sequence")
                    }
                    ByteArrayInputStream(session.store.playlist(msn))
                }
                // Accepts names like "42.ts"; "a.ts" and "42.ts.bak" are rejected.
                Regex("""[0-9]+\.ts""").matches(name) -> session.store.open(name)
                else -> throw IOException("Unknown live segment")
            }
            stream = opened
            var toSkip = spec.position
            // A skip that moves nothing means the position lies past the data, which is an error.
            while (toSkip > 0) {
                val skipped = opened.skip(toSkip)
                if (skipped <= 0) throw IOException("Invalid live buffer position")
                toSkip -= skipped
            }
            val available = opened.available().toLong()
            // The length is what remains after skipping, bounded by the requested length. For
            // example, 1000 bytes available with a length of 300 gives 300.
            remaining = if (spec.length != C.LENGTH_UNSET.toLong()) {
                minOf(available, spec.length)
            } else {
                available
            }
            return remaining
        }

        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            if (readLength == 0) return 0
            // Ends once the counted length is used up, even if the stream holds more.
            if (remaining == 0L) return C.RESULT_END_OF_INPUT
            val input = checkNotNull(stream)
            // Never reads past remaining. With remaining 300 and a 65 536-byte request, at most
            // 300 bytes are read.
            val count = input.read(
                buffer,
                offset,
                minOf(readLength.toLong(), remaining).toInt(),
            )
            if (count > 0) remaining -= count
            return count
        }

        override fun getUri(): Uri? = uri
        /**
         * Also resets the counters, so read after close reports end of input.
         */
        override fun close() {
            stream?.close()
            stream = null
            uri = null
            remaining = 0L
        }
    }

    companion object {
        /**
         * A single daemon thread runs writers one at a time in submission order and does not keep
         * the process alive.
         */
        private val writers = Executors.newSingleThreadExecutor { Thread(it, "gf75-live-buffer").apply { isDaemon = true } }
        private val closers = Executors.newCachedThreadPool { Thread(it, "gf75-live-close").apply { isDaemon = true } }
        /**
         * These statistics are shared by all sessions and reflect whichever writer ran last.
         */
        @Volatile internal var latestStore: LiveBufferStore? = null
        @Volatile internal var lastByteAtMs = 0L
        @Volatile internal var maxReadGapMs = 0L
        @Volatile internal var receivedBytes = 0L
        @Volatile internal var pendingReadAtMs = 0L
        @Volatile internal var pendingWriteAtMs = 0L
        @Volatile internal var maxReadCallMs = 0L
        @Volatile internal var maxWriteMs = 0L
        internal val networkOpens = AtomicInteger()
        internal val activeConnections = AtomicInteger()
        internal val reconnects = AtomicInteger()
        @Volatile internal var lastFailure = ""
        @Volatile internal var lastRetryReason = ""
        /**
         * Holds parent paths already swept during this process.
         */
        private val cleaned = mutableSetOf<String>()

        /**
         * The first call for a parent path deletes any UUID-named folders left there. Later calls
         * skip the sweep, so live sessions' folders survive.
         */
        private fun newStore(parent: File, folder: File, keepMs: Long): LiveBufferStore {
            return synchronized(cleaned) {
                if (cleaned.add(parent.absolutePath)) {
                    parent.listFiles().orEmpty().filter {
                        it.isDirectory &&
                            it.name.matches(Regex("[0-9a-f-]{36}"))
                    }.forEach(File::deleteRecursively)
                }
                // Throws IllegalStateException if the folder cannot be created and does not
                // already exist. The byte budget is then derived from its free space.
                check(folder.mkdirs() || folder.isDirectory)
                LiveBufferStore(
                    directory = folder,
                    keepMs = keepMs,
                    maxBytes = LiveBufferStore.budgetForSpace(folder.usableSpace),
                )
            }
        }
    }
}
