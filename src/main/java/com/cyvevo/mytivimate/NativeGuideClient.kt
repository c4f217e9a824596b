/*
 * Downloads programme listings for the two sources handled here and publishes them to a
 * NativeGuideStore, passing every other source to NativeGuideAdditionalClient with the same fetch
 * function. Each path loads a station catalogue, asks the caller's choose callback for station
 * ids, keeps only ids the catalogue contains, gathers schedule rows, and publishes the catalogue,
 * rows and now together. If stations were chosen but no rows arrived, require throws before
 * publish, so the store keeps its earlier listings. The default fetch is download, which caps
 * response size and stops when the thread is interrupted.
 */
package com.cyvevo.mytivimate

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream

/**
 * fetch receives a URL, extra headers and a byte limit, and returns a Reader that each caller
 * closes through use.
 */
class NativeGuideClient(
    private val fetch: (String, Map<String, String>, Long) -> Reader = Companion::download
) {
    /**
     * failed is requested minus updated; only the SLING path fills deferred, with ids held back by
     * its 600-station cap.
     */
    data class Result(
        val requested: Int,
        val updated: Int,
        val failed: Int,
        val deferred: Int = 0
    )

    internal fun refresh(
        source: NativeGuideSource,
        store: NativeGuideStore,
        now: Long,
        choose: (Map<String, NativeStation>) -> Set<String>
    ): Result = when (source) {
        NativeGuideSource.SLING -> sling(store, now, choose)
        NativeGuideSource.FUBO -> fubo(store, now, choose)
        else -> NativeGuideAdditionalClient(fetch).refresh(source, store, now, choose)
    }

    private fun sling(
        store: NativeGuideStore,
        now: Long,
        choose: (Map<String, NativeStation>) -> Set<String>
    ): Result {
        val catalogue = fetch("$SLING/cms/publish3/domain/summary/ums/1.json", emptyMap(), 32 * MIB)
            .use(NativeGuideJson::slingCatalogue)
        // Sorting fixes the request order, so batches and the published row order are repeatable.
        val chosen = choose(catalogue).filter(catalogue::containsKey).sorted()
        val old = store.snapshot(NativeGuideSource.SLING)
        // Stations not fetched within the last six hours
        val stale = chosen.filter {
            // A fetch time later than now gives a negative difference, so that station also counts
            // as stale.
            now - (old.fetched[it] ?: 0L) !in 0L until NativeGuidePolicy.REFRESH_MS
        }
        // Large selections are capped at 600, oldest listings first
        val ordered = if (chosen.size > 600)
            (stale.takeIf(List<String>::isNotEmpty) ?: chosen)
                .sortedWith(compareBy({ old.fetched[it] ?: 0L }, { it }))
        else chosen
        // When nothing is stale the whole chosen list is used. Ties on fetch time are ordered by id.
        val selected = ordered.take(600)
        // With 750 chosen and 700 stale, ordered holds the 700 and deferred is 100; at 600 or
        // fewer chosen, deferred is 0 and every chosen id is fetched, stale or not.
        val deferred = ordered.size - selected.size
        // The schedule URL takes the start minute in UTC, from two-digit year down to minute.
        val stamp = DateTimeFormatter.ofPattern("yyMMddHHmm").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(now))
        // Insertion order keeps rows in the same order as selected.
        val rows = linkedMapOf<String, List<Programme>>()
        // Batches of three on three threads run each batch's downloads in parallel, and every
        // result is awaited before the next batch starts.
        val pool = Executors.newFixedThreadPool(3)
        // Set on the calling thread while results are collected, so the rest of the current batch
        // is still gathered.
        var forbidden = false
        try {
            selected.chunked(3).forEach { batch ->
                if (forbidden) return@forEach
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                rows += batch.associateWith { id ->
                    pool.submit(Callable {
                        fetch("$SLING/cms/publish3/channel/schedule/24/$stamp/1/$id.json", emptyMap(), 5 * MIB)
                            .use { NativeGuideJson.slingSchedule(it, catalogue.getValue(id)) }
                    })
                }.mapNotNull { (id, work) ->
                    try {
                        // Only ExecutionException is caught; an interrupt or cancellation while
                        // waiting propagates and aborts the refresh.
                        id to work.get()
                    } catch (error: ExecutionException) {
                        val failure = error.cause
                        // Access refused or rate limited: stop requesting further batches
                        if (failure is HttpFailure && failure.status in setOf(401, 403, 429)) {
                            forbidden = true
                        }
                        null
                    }
                }
            }
        } finally {
            // shutdownNow interrupts downloads still running, which download's read guard turns
            // into InterruptedIOException.
            pool.shutdownNow()
        }
        // An interrupt noticed after the loop stops the refresh before anything is published.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        // When all three of three stations fail this throws IllegalArgumentException; an empty
        // selection still publishes the catalogue with no rows.
        require(selected.isEmpty() || rows.isNotEmpty()) { "Sling unavailable; saved listings retained" }
        store.publish(NativeGuideSource.SLING, catalogue, rows, now)
        return Result(selected.size, rows.size, selected.size - rows.size, deferred)
    }

    private fun fubo(
        store: NativeGuideStore,
        now: Long,
        choose: (Map<String, NativeStation>) -> Set<String>
    ): Result {
        val headers = mapOf(
            "Origin" to "https://www.fubo.tv",
            "Referer" to "https://www.fubo.tv/",
            "x-application-id" to "fubo",
            "x-device-app" to "web",
            "x-preferred-language" to "en-US"
        )
        // Each window bound is an ISO-8601 instant, URL-encoded for the query string.
        fun stamp(time: Long) = java.net.URLEncoder.encode(Instant.ofEpochMilli(time).toString(), "UTF-8")
        // Two back-to-back 12-hour windows cover the next 24 hours: the second starts at now +
        // 43,200,000 ms.
        val pages = (0..1).map { i ->
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val start = now + i * 12L * 3_600_000L
            fetch(
                "https://api.fubo.tv/epg?startTime=${stamp(start)}" +
                    "&endTime=${stamp(start + 12L * 3_600_000L)}&enrichments=follow",
                headers,
                48 * MIB
            ).use { NativeGuideJson.fuboSchedule(it) }
        }
        // A station listed on both pages stays only if every copy is equal; conflicting copies
        // drop the id from the catalogue entirely.
        val catalogue = pages.flatMap { it.stations.values }
            .groupBy { it.id }.mapNotNull { (id, value) -> value.distinct().singleOrNull()?.let { id to it } }.toMap()
        val chosen = choose(catalogue).filter(catalogue::containsKey).toSet()
        // An id marked invalid on either page gets no rows and counts as failed.
        val invalid = pages.flatMap { it.invalid }.toSet()
        val valid = chosen.filterNot(invalid::contains)
        val rows = valid.mapNotNull { id ->
            pages.takeIf { p -> p.any { id in it.rows } }?.let {
                runCatching {
                    id to NativeGuidePolicy.clean(it.flatMap { page -> page.rows[id].orEmpty() }, catalogue.getValue(id))
                }.getOrNull()
            }
        }.toMap()
        require(chosen.isEmpty() || rows.isNotEmpty()) { "Fubo unavailable; saved listings retained" }
        store.publish(NativeGuideSource.FUBO, catalogue, rows, now)
        return Result(chosen.size, rows.size, chosen.size - rows.size)
    }

    companion object {
        private const val MIB = 1024L * 1024L
        private const val SLING = "https://cbd46b77.cdn.cms.movetv.com"

        fun download(url: String, headers: Map<String, String>, limit: Long): Reader {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", "my_tivimate/0.7.20")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "gzip")
            // With redirects off, a 3xx response reaches the status check and fails as
            // HttpFailure.
            connection.instanceFollowRedirects = false
            // The ":method" key is a pseudo-header that only chooses POST and is never sent.
            headers.filterKeys { it != ":method" }.forEach(connection::setRequestProperty)
            if (headers[":method"] == "POST") {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // POST is sent with an empty, zero-length body.
                connection.setFixedLengthStreamingMode(0)
                connection.outputStream.close()
            }
            return try {
                val code = connection.responseCode
                if (code !in 200..299) throw HttpFailure(code)
                // Counts bytes after decompression, so limit bounds the decoded JSON; one byte
                // past 5 MiB fails require.
                var total = 0L
                // Detect gzip by its magic bytes regardless of the response headers
                val input = BufferedInputStream(connection.inputStream).let {
                    // mark and reset return the two probed bytes to the stream for parsing.
                    it.mark(2)
                    val gzip = it.read() == 0x1f && it.read() == 0x8b
                    it.reset()
                    if (gzip) GZIPInputStream(it) else it
                }
                val guard = object : java.io.FilterInputStream(input) {
                    fun addProgress(count: Int): Int {
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        if (count > 0) {
                            total += count
                            require(total <= limit) { "Schedule exceeds size limit" }
                        }
                        return count
                    }

                    override fun read(): Int {
                        val value = input.read()
                        // End of stream passes -1, which adds nothing to total.
                        addProgress(if (value >= 0) 1 else -1)
                        return value
                    }

                    override fun read(b: ByteArray, off: Int, len: Int) =
                        addProgress(input.read(b, off, len))

                    override fun close() {
                        // Closing the Reader releases the connection even when closing the stream
                        // throws.
                        try { super.close() } finally { connection.disconnect() }
                    }
                }
                guard.bufferedReader(Charsets.UTF_8)
            } catch (error: Exception) {
                // Any failure before the Reader is returned disconnects first, then rethrows the
                // same exception.
                connection.disconnect()
                throw error
            }
        }
    }

    /**
     * As an IOException carrying the status, it lets the SLING path spot 401, 403 and 429
     * responses.
     */
    class HttpFailure(val status: Int) : IOException("Schedule service returned HTTP $status")
}
