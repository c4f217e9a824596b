/*
 * Loads row values on a worker executor into a bounded cache. Finished values are delivered on a
 * publish executor. request replaces the wanted window and queues loaders only for keys that are
 * neither cached nor in flight. At most one drain loop runs at a time. clear bumps a generation
 * counter so results from loads already started are dropped instead of cached. All shared state is
 * read and written under one lock.
 */
package com.cyvevo.mytivimate

import java.util.concurrent.Executor

internal class GuideRows<K, V>(
    private val worker: Executor,
    private val publish: Executor,
    private val capacity: Int = 128,
    private val changed: (K) -> Unit
) {
    private val lock = Any()
    /**
     * Access order puts the least recently used entry first, and get counts as use, so the
     * eviction loop removes the longest-untouched row.
     */
    private val cache = LinkedHashMap<K, V>(capacity, 0.75f, true)
    private val queue = LinkedHashMap<K, () -> V>()
    /**
     * Pairs carry the generation, so a load left over from before clear does not block a fresh
     * load of the same key.
     */
    private val pending = mutableSetOf<Pair<Long, K>>()
    private var generation = 0L
    private var running = false
    private var closed = false
    private var wanted = emptySet<K>()
    private var requested = emptyList<K>()

    init {
        require(capacity > 0)
    }

    operator fun get(key: K): V? = synchronized(lock) { cache[key] }

    fun clear() {
        synchronized(lock) {
            generation += 1
            cache.clear()
            queue.clear()
            pending.clear()
            wanted = emptySet()
            requested = emptyList()
        }
    }

    fun close() {
        synchronized(lock) {
            closed = true
            // The lock is reentrant, so calling clear while holding it is allowed.
            clear()
        }
    }

    fun request(rows: List<Pair<K, () -> V>>) {
        val start = synchronized(lock) {
            if (closed) return
            // Only the first capacity keys are taken, so one window never evicts its own rows.
            val newOrder = rows.take(capacity)
            val keys = newOrder.map { it.first }
            // An identical, fully covered window returns early, leaving the queue and any running
            // drain as they are.
            if (keys == requested &&
                keys.all { key -> key in cache || key in queue || (generation to key) in pending }
            ) return
            requested = keys
            wanted = keys.toSet()
            // Loaders for keys that left the window are discarded; only the new order is queued.
            queue.clear()
            newOrder.forEach { requestedRow ->
                val key = requestedRow.first
                if (key !in cache && (generation to key) !in pending) queue[key] = requestedRow.second
            }
            if (running || queue.isEmpty()) false else {
                running = true
                true
            }
        }
        if (start) worker.execute { drain() }
    }

    private fun drain() {
        while (true) {
            val row = synchronized(lock) {
                val next = queue.entries.firstOrNull()
                if (closed || next == null) {
                    running = false
                    return
                }
                val value = Triple(generation, next.key, next.value)
                queue.remove(next.key)
                pending += generation to next.key
                value
            }
            // A loader that throws yields null, which is never cached, so the key is queued again
            // on the next request.
            val loaded = runCatching { row.third() }.getOrNull()
            // Publishing is posted without waiting, so the worker goes straight on to the next
            // queued row.
            publish.execute {
                val relevant = synchronized(lock) {
                    pending -= row.first to row.second
                    if (closed || generation != row.first || loaded == null) return@synchronized false
                    cache[row.second] = loaded
                    while (cache.size > capacity) cache.remove(cache.entries.first().key)
                    // Keys that are cached but no longer in the current window are stored
                    // silently, without calling changed.
                    row.second in wanted
                }
                if (relevant) changed(row.second)
            }
        }
    }
}
