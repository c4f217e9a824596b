/*
 * Measures how long the signed-in kids profile watches each channel and keeps one ledger per user.
 * Each ledger is saved as JSON in that user's SharedPreferences. Playback events drive sample.
 * sample passes a user-and-channel key to ViewingTimer and credits any positive milliseconds it
 * returns. The affected store is marked dirty, and dirty stores are flushed at most every ten
 * seconds. rows lets an adult read a child's history, and validSavedHistory strictly checks
 * imported JSON before use.
 */
package com.cyvevo.mytivimate

import android.content.SharedPreferences
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

class ChildViewingActivity(private val profiles: UserProfiles) {
    private var channel: Channel? = null
    private var channelKey = ""
    private var wasPlaying = false
    private var lastSave = 0L
    private val timer = ViewingTimer()
    private val stores = mutableMapOf<String, Store>()

    private class Store(val prefs: SharedPreferences) {
        // Loading tolerates damage. Unparseable JSON yields an empty ledger, bad rows are skipped,
        // and at most 1000 rows are read. Days are reparsed into canonical form and ms is clamped
        // to 0..90,000,000.
        val ledger = ChannelViewingLedger(
            runCatching {
                val array = JSONArray(prefs.getString(KEY_CHANNEL_DAYS, "[]"))
                (0 until minOf(array.length(), 1000)).mapNotNull { index ->
                    runCatching {
                        val item = array.getJSONObject(index)
                        ChannelViewingDay(
                            LocalDate.parse(item.getString("day")).toString(),
                            item.getString("key").take(100),
                            item.getString("name").take(200),
                            item.getLong("ms").coerceIn(0L, 90_000_000L),
                            item.getLong("last")
                        )
                    }.getOrNull()
                }
            }.getOrDefault(emptyList())
        )
        // Set after a ledger change, so save writes only when something changed.
        var dirty = false
        fun save() {
            if (!dirty) return
            val output = JSONArray()
            // Only rows within 30 days of now are written, so stale rows drop out of storage.
            ledger.rows(LocalDate.now()).forEach {
                output.put(
                    JSONObject()
                        .put("day", it.day)
                        .put("key", it.channelKey)
                        .put("name", it.name)
                        .put("ms", it.watchedMs)
                        .put("last", it.lastAt)
                )
            }
            prefs.edit().putString(KEY_CHANNEL_DAYS, output.toString()).apply()
            dirty = false
        }
    }

    /**
     * A store is created lazily, once per user id, and its ledger is loaded a single time.
     * Clearing the map forces a reload from preferences.
     */
    private fun store(user: UserProfiles.User) =
        stores.getOrPut(user.id) { Store(profiles.state(user)) }

    fun playbackChanged(current: Channel?, playing: Boolean) {
        // When playback stops, the previous channel is first sampled as still playing. This
        // credits the interval up to now before tracking ends.
        if (!playing && wasPlaying) sample(channel, true)
        sample(current, playing)
    }

    fun sample(current: Channel?, playing: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val track = profiles.kids && current != null && playing
        // Identity comparison means the fingerprint is recomputed only when a different Channel
        // object arrives.
        if (track && channel !== current) {
            channel = current
            channelKey = ProfileChannels.fingerprint(current!!)
        }
        // Null when not tracking. Otherwise the key ties the timer interval to both user and
        // channel.
        val key = if (track) profiles.user.id + ":${channelKey}" else null
        val milliseconds = timer.sample(key, now)
        wasPlaying = track
        if (milliseconds > 0L) {
            val active = store(profiles.user)
            active.ledger.add(
                LocalDate.now(),
                channelKey,
                current!!.name,
                milliseconds,
                System.currentTimeMillis()
            )
            active.dirty = true
        }
        // Flushing is throttled by elapsed realtime. It happens at most once per 10,000 ms.
        if (now - lastSave >= 10_000L) {
            flush()
            lastSave = now
        }
    }

    fun stop() {
        // Credits any running interval, ends it with a null key, then always flushes.
        if (wasPlaying) sample(channel, true)
        timer.sample(null, SystemClock.elapsedRealtime())
        wasPlaying = false
        flush()
    }

    fun reset() {
        // No flush happens here, so unsaved ledger changes are dropped along with the cached
        // stores.
        timer.sample(null, SystemClock.elapsedRealtime())
        wasPlaying = false
        stores.clear()
        channel = null
    }

    fun flush() {
        stores.values.forEach { it.save() }
    }

    fun rows(user: UserProfiles.User): List<ChannelViewingDay> {
        // Only an adult in enabled profiles may read a listed child's rows. The flush first writes
        // any pending changes to the child's preferences.
        if (!profiles.enabled || !profiles.adult || user !in profiles.children) return emptyList()
        flush()
        return store(user).ledger.rows(LocalDate.now())
    }

    companion object {
        private const val KEY_CHANNEL_DAYS = "channel_viewing_days"

        /**
         * Any exception, such as a missing field or an unparseable day, makes the result false.
         */
        fun validSavedHistory(raw: String): Boolean {
            return runCatching {
                if (raw.length > 600_000) return false
                val rows = JSONArray(raw)
                if (rows.length() > 1000) return false
                val ids = mutableSetOf<String>()
                repeat(rows.length()) { index ->
                    val row = rows.getJSONObject(index)
                    val day = row.get("day")
                    val key = row.get("key")
                    val name = row.get("name")
                    val milliseconds = row.get("ms")
                    val last = row.get("last")
                    // A row must have exactly these five keys, a 64-character lowercase hex key,
                    // and whole-number ms and last. A value like 5.0 is rejected. A repeated
                    // day-and-key pair fails ids.add and rejects the whole history.
                    if (row.keys().asSequence().toSet() != setOf("day", "key", "name", "ms", "last") ||
                        day !is String ||
                        LocalDate.parse(day).toString() != day ||
                        key !is String ||
                        !key.matches(Regex("[0-9a-f]{64}")) ||
                        name !is String ||
                        name.length > 200 ||
                        (milliseconds !is Int && milliseconds !is Long) ||
                        (milliseconds as Number).toLong() !in 0L..90_000_000L ||
                        (last !is Int && last !is Long) ||
                        (last as Number).toLong() < 0L ||
                        !ids.add(day + ":" + key)
                    ) return false
                }
                true
            }.getOrDefault(false)
        }
    }
}
