/*
 * Stores the matches between sports games and channels in a versioned binary file, and later
 * rebuilds schedule sections from that file. save writes a header of version, time, signature and
 * count, then one record per entry. restore reads the same fields in the same order, so both
 * methods must change together along with VERSION. A restored record is kept only if its game and
 * channel still exist and still match. A lock in the companion object makes saves and restores run
 * one at a time across all instances.
 */
package com.cyvevo.mytivimate

import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class SavedSports(private val file: File) {
    // Writes to a temporary file first, then replaces the saved file with it.
    fun save(sections: SportsSchedule.Sections, signature: String, at: Long): Path = synchronized(lock) {
        // Only the now and upcoming lists are saved, and only alternatives with a scheduled game,
        // since restore looks up each record by its game key.
        val entries = (sections.now + sections.upcoming).flatMap { it.alternatives }
            .filter { it.scheduledGame != null }
        val temp = File(file.path + ".tmp")
        DataOutputStream(BufferedOutputStream(FileOutputStream(temp))).use { out ->
            out.writeInt(VERSION)
            out.writeLong(at)
            out.text(signature)
            out.writeInt(entries.size)
            for (entry in entries) {
                val game = entry.scheduledGame!!
                out.text(game.key)
                out.writeLong(game.start)
                out.text(game.home.id)
                out.text(game.away.id)
                out.text(entry.channel.id)
                out.text(entry.channel.name)
                out.text(entry.channel.epgId)
                out.text(entry.note)
                val programme = entry.programme
                out.writeBoolean(programme != null)
                // The programme is stored as JSON text after a presence flag, so restore reads the
                // flag before it decides whether to read one more string.
                if (programme != null) out.text(NativeGuideJson.programme(programme).toString())
            }
        }
        // The temp file name is fixed, so the lock also keeps two saves from writing it at the
        // same time.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    // Returns null when the saved file is missing, unreadable, too old or made for another signature.
    fun restore(
        games: List<ScheduledGame>,
        channels: List<Channel>,
        signature: String,
        at: Long,
    ): SportsSchedule.Sections? = synchronized(lock) {
        runCatching {
            // distinctBy keeps the first game for each key, so a later duplicate cannot replace
            // it.
            val validGames = games.filter { it.usable(at) }.distinctBy { it.key }.associateBy { it.key }
            val validChannels = channels.filter(SportsScope::allowed).associateBy { it.id }
            val byGame = mutableMapOf<String, MutableList<SportsSchedule.Entry>>()
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                require(input.readInt() == VERSION)
                val savedAt = input.readLong()
                // Rejects a save made in the future as well as one 24 hours old or older; for
                // example, savedAt 1000 and at 86_401_000 fails.
                require(at >= savedAt && at - savedAt < MAX_AGE_MILLIS)
                require(input.text() == signature)
                val count = input.readInt()
                // Limits the count before the loop, so a corrupt header cannot start a huge loop.
                require(count in 0..MAX_ITEMS)
                repeat(count) {
                    val key = input.text()
                    val start = input.readLong()
                    val homeId = input.text()
                    val awayId = input.text()
                    val channelId = input.text()
                    val channelName = input.text()
                    val epgId = input.text()
                    val note = input.text()
                    val hasProgramme = input.readBoolean()
                    val programme = hasProgramme.takeIf { it }?.let {
                        NativeGuideJson.programme(JsonParser.parseString(input.text()).asJsonObject)
                    }
                    // Every field of a record is read before any skip, so return@repeat leaves the
                    // stream at the start of the next record.
                    val game = validGames[key] ?: return@repeat
                    val channel = validChannels[channelId] ?: return@repeat
                    if (game.start != start || game.home.id != homeId || game.away.id != awayId ||
                        channel.name != channelName || channel.epgId != epgId) return@repeat
                    if (programme != null && programme.end <= at) return@repeat
                    byGame.getOrPut(key) { mutableListOf() }.add(
                        SportsSchedule.Entry(channel, game.title, programme, note, game.start, scheduledGame = game))
                }
            }
            // Each usable game gets an entry even with no matched records; in that case the
            // primary channel is a placeholder with id schedule:<key>.
            val entries = validGames.values.map { game ->
                val alternatives = byGame[game.key].orEmpty().distinctBy { it.channel.id }
                val primary = alternatives.firstOrNull()?.channel ?: Channel(
                    "schedule:${game.key}", "No channel match", "", "")
                SportsSchedule.Entry(primary, "${game.league.label}: ${game.title}",
                    scheduledGame = game, providerStart = game.start, alternatives = alternatives)
            }
            SportsSchedule.Sections(
                entries.filter { it.scheduledGame!!.state == "in" && it.start <= at }.sortedBy { it.start },
                entries.filter { it.start > at }.sortedBy { it.start },
                emptyList())
        }.getOrNull()
    }

    /**
     * Writes the UTF-8 length and then the bytes; a string over 1 MiB throws and stops the save.
     */
    private fun DataOutputStream.text(value: String) {
        val bytes = value.toByteArray()
        require(bytes.size <= MAX_STRING_BYTES)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.text(): String {
        val length = readInt()
        // Rejects negative or oversized lengths before allocating the buffer.
        require(length in 0..MAX_STRING_BYTES)
        val bytes = ByteArray(length)
        readFully(bytes)
        return String(bytes)
    }

    companion object {
        private const val VERSION = 2
        private const val MAX_ITEMS = 100 * 1000
        private const val MAX_STRING_BYTES = 1024 * 1024
        private const val MAX_AGE_MILLIS = 24L * 60 * 60 * 1000
        private val lock = Any()

        /**
         * Keeps only guide-related keys and sorts them, so equal settings always iterate in the
         * same key order.
         */
        internal fun guideSettings(settings: Map<String, *>): Map<String, *> = settings.filterKeys { key ->
            key in setOf("epg_offset", "epg_past_days", "epg_descriptions", "epg_locals_priority", "epg_network_gaps") ||
                key.startsWith("epg_source_") || key.startsWith("epg_channel_id_") ||
                key.startsWith("epg_offset_channel_") || (key.startsWith("organization_") && key.endsWith("_offset"))
        }.toSortedMap()
    }
}
