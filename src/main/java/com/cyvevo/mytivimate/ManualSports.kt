/*
 * Keeps per-game channel assignments chosen by hand, stores them in a small binary file and loads
 * that file once at construction. assign and remove write the whole file first and only then
 * replace the in-memory map. feed, reconcile and invalidate drop assignments whose game no longer
 * matches or whose time window has passed, and they ignore write failures. apply runs each
 * schedule row through feed and puts a valid assigned channel first. The public methods that read
 * or change the map lock the instance.
 */
package com.cyvevo.mytivimate

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class ManualSports(private val file: File) {
    private data class Binding(
        val key: String,
        val home: String,
        val away: String,
        val start: Long,
        val channel: String,
        val name: String,
        val epg: String,
        val saved: Long,
    )

    /**
     * Insertion-ordered, so the file lists assignments in the order they were kept.
     */
    private val bindings = linkedMapOf<String, Binding>()

    init {
        // A missing or unreadable file leaves no saved assignments.
        runCatching {
            if (file.exists()) {
                DataInputStream(BufferedInputStream(file.inputStream(), 8192)).use { input ->
                    require(input.readInt() == 1)
                    val count = input.readInt()
                    // The bound matches the 256 cap that assign enforces.
                    require(count in 0..256)
                    repeat(count) {
                        // The field order must match write exactly, or every later field is read
                        // out of place.
                        val binding = Binding(input.readUTF(), input.readUTF(), input.readUTF(), input.readLong(), input.readUTF(), input.readUTF(), input.readUTF(), input.readLong())
                        // If a key appears twice in the file, the later record wins.
                        bindings[binding.key] = binding
                    }
                }
            }
        }.onFailure { bindings.clear() }
    }

    @Synchronized
    @Throws(IOException::class)
    fun assign(game: ScheduledGame, channel: Channel, now: Long) {
        // MAX_AFTER_START is 12 hours in milliseconds, so a game starting at S accepts assignments
        // only until S + 43,200,000.
        require(game.timeKnown && game.usable(now) && now < game.start + MAX_AFTER_START)
        require(SportsScope.allowed(channel) && channel.url.isNotBlank())
        // Expired assignments are dropped whenever a new one is saved.
        val next = bindings.filterValues { now >= it.saved && now < it.start + MAX_AFTER_START }.toMutableMap()
        next[game.key] = Binding(game.key, game.home.id, game.away.id, game.start, channel.id, channel.name, channel.epgId, now)
        require(next.size <= 256) { "Too many saved assignments" }
        // The file is written before memory changes, so a failed write leaves the map as it was.
        write(next)
        bindings.clear()
        bindings.putAll(next)
    }

    @Synchronized
    @Throws(IOException::class)
    fun remove(key: String) {
        val next = bindings.toMutableMap().apply { remove(key) }
        write(next)
        bindings.clear()
        bindings.putAll(next)
    }

    @Synchronized
    fun feed(game: ScheduledGame, channels: List<Channel>, now: Long): SportsSchedule.Entry? {
        val binding = bindings[game.key] ?: return null
        // A changed start time, changed teams, an ended game or an expired window removes the
        // assignment for good.
        if (!game.timeKnown || game.state !in listOf("pre", "in") || now < binding.saved || now >= binding.start + MAX_AFTER_START || binding.start != game.start || binding.home != game.home.id || binding.away != game.away.id) {
            invalidate(game.key)
            return null
        }
        // An unusable but still matching game keeps its assignment and just shows nothing.
        if (!game.usable(now)) return null
        // The saved channel id now points at a different channel: forget the assignment.
        channels.firstOrNull { it.id == binding.channel }?.takeIf { it.name != binding.name || it.epgId != binding.epg }?.also {
            invalidate(game.key)
            return null
        }
        // A channel that is missing, blank or not allowed yields null but keeps the assignment, so
        // it survives a list that lacks it for a while.
        val channel = channels.firstOrNull { it.id == binding.channel && it.name == binding.name && it.epgId == binding.epg && it.url.isNotBlank() && SportsScope.allowed(it) } ?: return null
        return SportsSchedule.Entry(channel, game.title, note = NOTE, providerStart = game.start, scheduledGame = game)
    }

    private fun invalidate(key: String) {
        bindings.remove(key)
        // The entry leaves memory even if the file write fails.
        runCatching { write(bindings) }
    }

    @Synchronized
    fun reconcile(games: List<ScheduledGame>, now: Long) {
        val current = games.associateBy { it.key }
        val stale = bindings.values.filter { binding ->
            val game = current[binding.key]
            // Games missing from the list count as stale too.
            !(game?.timeKnown == true && game.start == binding.start && game.home.id == binding.home && game.away.id == binding.away && now >= binding.saved && now < binding.start + MAX_AFTER_START)
        }.map { it.key }
        if (stale.isNotEmpty()) {
            stale.forEach { bindings.remove(it) }
            runCatching { write(bindings) }
        }
    }

    fun apply(source: SportsSchedule.Sections, channels: List<Channel>, now: Long): SportsSchedule.Sections {
        fun rows(entries: List<SportsSchedule.Entry>) = entries.map { row ->
            val manual = row.scheduledGame?.let { feed(it, channels, now) }
            if (manual == null) row else {
                // The manual channel comes first, followed by the other alternatives without duplicates.
                val ordered = (listOf(manual) + row.alternatives).distinctBy { it.channel.id }
                row.copy(channel = manual.channel, alternatives = ordered)
            }
        }
        return source.copy(now = rows(source.now), upcoming = rows(source.upcoming))
    }

    // Writes to a temporary file first, then replaces the real one.
    @Throws(IOException::class)
    private fun write(next: Map<String, Binding>) {
        // The temporary file sits beside the target, so the move stays within one directory.
        val temp = File(file.path + ".tmp")
        DataOutputStream(BufferedOutputStream(temp.outputStream(), 8192)).use { out ->
            out.writeInt(1); out.writeInt(next.size)
            next.values.forEach { binding ->
                out.writeUTF(binding.key); out.writeUTF(binding.home); out.writeUTF(binding.away)
                out.writeLong(binding.start); out.writeUTF(binding.channel); out.writeUTF(binding.name)
                out.writeUTF(binding.epg); out.writeLong(binding.saved)
            }
        }
        // REPLACE_EXISTING overwrites the previous file in a single move.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        const val MAX_AFTER_START = 43_200_000L
        const val NOTE = "Manual · this game only"
    }
}
