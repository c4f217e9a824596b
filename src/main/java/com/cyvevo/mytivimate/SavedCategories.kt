package com.cyvevo.mytivimate

import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream

/**
 * Persistent cache of the category keys assigned to each channel, kept in a
 * checksummed binary file.
 *
 * CRC32 is accidental-damage detection only. Malformed or truncated input makes
 * reading return null. Rebuilding is confined to channels whose id, name, group
 * or EPG id changed since the cache was written.
 */
class SavedCategories(
    private val file: File,
    private val classify: (List<Channel>) -> Map<String, List<Channel>> =
        GuideCollections::static,
) {
    private data class Entry(
        val id: String,
        val name: String,
        val group: String,
        val epgId: String,
        val keys: List<String>,
    ) {
        fun matches(c: Channel): Boolean =
            id == c.id && name == c.name && group == c.group && epgId == c.epgId
    }

    private var records: Map<String, Entry>? = null

    /** Number of channels whose automatic classification was refreshed in the
     *  most recent resolve; duplicate source rows are counted individually. */
    internal var rebuiltChannels = 0
        private set

    /**
     * Serializes access to records and the shared temp path.
     */
    @Synchronized
    fun resolve(channels: List<Channel>): Map<String, List<Channel>> {
        // Seeding with GuideCollections.static's keys keeps them present even when empty and in
        // its order.
        val result = GuideCollections.static(emptyList())
            .mapValuesTo(LinkedHashMap()) { ArrayList<Channel>() }
        rebuiltChannels = 0
        // Empty input returns without touching the cache or the file.
        if (channels.isEmpty()) return result

        // A missing or unreadable file becomes an empty map, making every channel stale so the
        // cache is rewritten.
        val previous = records ?: (read() ?: emptyMap<String, Entry>()).also { records = it }
        // Duplicate provider rows (multiple aliases sharing an id) all need the
        // rebuilt answer, so compare every incoming row rather than one exemplar.
        val stale = channels.filter { channel -> previous[channel.id]?.matches(channel) != true }
        val updated = if (stale.isEmpty()) {
            previous
        } else {
            val fresh = LinkedHashMap<String, MutableList<String>>()
            classify(stale).forEach { (key, members) ->
                members.forEach { channel -> fresh.getOrPut(channel.id) { ArrayList() } += key }
            }
            rebuiltChannels = stale.size
            previous + stale.associate { it.id to Entry(it.id, it.name, it.group, it.epgId, fresh[it.id].orEmpty().distinct()) }
        }
        channels.forEach { channel ->
            updated.getValue(channel.id).keys.forEach { result.getOrPut(it) { ArrayList() } += channel }
        }
        if (stale.isNotEmpty()) {
            // Keep only ids from the current channel list so records of removed
            // channels don't accumulate.
            channels.associate { it.id to updated.getValue(it.id) }.also {
                records = it
                write(it.values.toList())
            }
        }
        return result
    }

    private fun read(): Map<String, Entry>? = try {
        val length = file.length()
        // 24 bytes is the smallest valid file: four header ints (magic, schema, string count,
        // record count) plus the 8-byte checksum.
        require(length in 24..MAX_BYTES)
        val data = file.readBytes()
        // The last 8 bytes hold a big-endian CRC32 of everything before them, matching
        // DataOutputStream.writeLong.
        val stored = ByteBuffer.wrap(data).getLong(data.size - 8)
        val checksum = CRC32().apply { update(data, 0, data.size - 8) }.value
        require(checksum == stored)
        val buffer = ByteBuffer.wrap(data).apply { limit(data.size - 8) }
        require(buffer.int == MAGIC && buffer.int == SCHEMA)
        val stringCount = buffer.int
        require(stringCount in 0..MAX_STRINGS && stringCount <= buffer.remaining() / 4)
        val strings = Array(stringCount) {
            val byteLength = buffer.int
            require(byteLength in 0..MAX_STRING_BYTES && byteLength <= buffer.remaining())
            val position = buffer.position()
            String(data, position, byteLength, Charsets.UTF_8).also {
                buffer.position(position + byteLength)
            }
        }
        // An index outside the string table throws, and the catch turns it into null.
        fun text(): String = strings[buffer.int]
        val recordCount = buffer.int
        // Each record needs at least 20 bytes (four string indices and a key count), so larger
        // counts are rejected before allocation.
        require(recordCount in 0..MAX_RECORDS && recordCount <= buffer.remaining() / 20)
        val entries = List(recordCount) {
            val id = text()
            val name = text()
            val group = text()
            val epgId = text()
            val keyCount = buffer.int
            require(keyCount in 0..MAX_KEYS_PER_RECORD && keyCount <= buffer.remaining() / 4)
            Entry(id, name, group, epgId, List(keyCount) { text() })
        }
        require(!buffer.hasRemaining())
        val unique = entries.associateBy { it.id }
        require(unique.size == entries.size)
        unique
    } catch (e: Exception) {
        null
    }

    private fun write(entries: List<Entry>) {
        val temp = File("${file.path}.tmp")
        try {
            require(entries.size <= MAX_RECORDS)
            val strings = LinkedHashMap<String, Int>()
            entries.forEach { record ->
                fun add(value: String) {
                    /**
                     * Indices follow first-seen order, which is also the order strings.keys is
                     * written, so reader positions match.
                     */
                    if (strings[value] == null) strings[value] = strings.size
                }
                add(record.id)
                add(record.name)
                add(record.group)
                add(record.epgId)
                record.keys.forEach(::add)
            }
            val checksum = CRC32()
            DataOutputStream(CheckedOutputStream(temp.outputStream(), checksum).buffered(65536)).use {
                it.writeInt(MAGIC)
                it.writeInt(SCHEMA)
                it.writeInt(strings.size)
                strings.keys.forEach { value ->
                    val bytes = value.toByteArray(Charsets.UTF_8)
                    require(bytes.size <= MAX_STRING_BYTES)
                    it.writeInt(bytes.size)
                    it.write(bytes)
                }
                fun text(value: String) { it.writeInt(strings.getValue(value)) }
                it.writeInt(entries.size)
                entries.forEach { record ->
                    text(record.id)
                    text(record.name)
                    text(record.group)
                    text(record.epgId)
                    it.writeInt(record.keys.size)
                    record.keys.forEach(::text)
                }
                // Flush before reading the CRC: the 64 KiB buffer holds bytes that have not yet
                // reached CheckedOutputStream, so the value would omit the tail.
                it.flush()
                it.writeLong(checksum.value)
            }
            // Oversized output is never published, because read would reject it.
            require(temp.length() <= MAX_BYTES)
            // An atomic cache replacement is fundamental here: the previous
            // file remains authoritative until one rename publishes a fully
            // checksummed next generation.
            Files.move(
                temp.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: Exception) {
            // A failed write leaves the previous cache file in place.
        } finally {
            // After a successful move this deletes nothing; after a failure it removes the partial
            // temp file.
            temp.delete()
        }
    }

    private companion object {
        const val SCHEMA = 1
        const val MAGIC = 0x47464341

        const val MAX_BYTES = 32L shl 20
        const val MAX_RECORDS = 250_000
        const val MAX_KEYS_PER_RECORD = 512
        const val MAX_STRINGS = 1_000_000
        const val MAX_STRING_BYTES = 1 shl 20
    }
}
