/*
 * Saves a grouped channel browse index to a binary file and loads it back, returning null or false
 * instead of throwing. write streams a magic number, a signature, the channel count, row lists and
 * keyed groups into a temporary file through a CRC32 checksum. It appends that checksum and then
 * moves the file over the target. read checks the size and checksum before parsing. It rejects the
 * file unless the signature and channel count match the caller's, so the companion signature
 * decides whether a saved index is still current. Channels are stored as int positions, so read
 * needs the list in the same order write was given.
 */
package com.cyvevo.mytivimate

import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream

/** Reads and writes the grouped browse index as a checksummed binary file, storing channels by their position in the full list. */
internal class SavedBrowseIndex(private val file: File) {
    data class Index(
        val visible: List<Channel>,
        val folderKeys: List<String>,
        val folders: Map<String, List<Channel>>,
        val categoryChannels: List<Channel>,
        val categories: Map<String, List<Channel>>
    )

    fun read(signature: String, all: List<Channel>): Index? = try {
        /**
         * Bounds the size before loading the whole file into memory; the last 8 bytes hold the
         * checksum.
         */
        require(file.length() in 24..MAX_BYTES.toLong())
        val bytes = file.readBytes()
        val bodyEnd = bytes.size - 8
        val reader = ByteBuffer.wrap(bytes)
        val checksum = CRC32().apply { update(bytes, 0, bodyEnd) }.value
        /**
         * The checksum covers every byte before the trailing long, matching write, which takes
         * checksum.value before writing that long.
         */
        require(checksum == reader.getLong(bodyEnd))
        /**
         * Hiding the checksum keeps parsing out of it, and lets hasRemaining below prove the body
         * was consumed exactly.
         */
        reader.limit(bodyEnd)
        require(reader.int == MAGIC && bytes.readString(reader) == signature && reader.int == all.size)
        val visible = reader.readRows(all)
        val folderCount = reader.readCount(100_000)
        val folderKeys = buildList(folderCount) { repeat(folderCount) { add(bytes.readString(reader)) } }
        /**
         * Arguments evaluate left to right, so folder groups, category rows and category groups
         * are read in the order write stored them.
         */
        Index(visible, folderKeys, reader.readGroups(bytes, all), reader.readRows(all), reader.readGroups(bytes, all)).also {
            require(!reader.hasRemaining())
        }
    } catch (e: Exception) {
        // Any truncated, corrupt or mismatched file, including an out-of-range row position, ends
        // here.
        null
    }

    fun write(signature: String, all: List<Channel>, index: Index): Boolean {
        val temporary = File(file.path + ".tmp")
        return try {
            // Rows are stored by their position in `all`, matched by identity.
            val ids = IdentityHashMap<Channel, Int>()
            // Identity keys keep equal but distinct channels at their own positions; a row missing
            // from all fails checkNotNull and write returns false.
            all.forEachIndexed { position, channel -> ids[channel] = position }
            val checksum = CRC32()
            DataOutputStream(CheckedOutputStream(temporary.outputStream(), checksum).buffered(65536)).use { data ->
            data.writeInt(MAGIC)
            data.writeString(signature)
            data.writeInt(all.size)
            data.writeRows(ids, index.visible)
            data.writeInt(index.folderKeys.size)
            index.folderKeys.forEach { data.writeString(it) }
            data.writeGroups(ids, index.folders)
            data.writeRows(ids, index.categoryChannels)
            data.writeGroups(ids, index.categories)
            // Flushing pushes buffered bytes through the CheckedOutputStream so the checksum
            // covers the whole body.
            data.flush()
            data.writeLong(checksum.value)
            }
            require(temporary.length() <= MAX_BYTES)
            // An atomic move means the target holds either the old file or the complete new one.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            true
        } catch (e: Exception) {
            false
        } finally {
            // After a successful move the temporary file is gone, so this only removes leftovers
            // from a failed write.
            temporary.delete()
        }
    }

    private fun ByteBuffer.readCount(limit: Int): Int = int.also { require(it in 0..limit) }

    private fun ByteArray.readString(input: ByteBuffer): String {
        // The limit is computed before the length is read, so it excludes those 4 bytes: with 10
        // bytes remaining, the string may be at most 6.
        val length = input.readCount((input.remaining() - Int.SIZE_BYTES).coerceAtMost(1_048_576))
        return String(this, input.position(), length, Charsets.UTF_8).also { input.position(input.position() + length) }
    }

    /**
     * Each row takes 4 bytes, so the count cannot exceed remaining/4 or the channel count.
     */
    private fun ByteBuffer.readRows(all: List<Channel>): List<Channel> =
        List(readCount(all.size.coerceAtMost(remaining() / Int.SIZE_BYTES))) { all[int] }

    private fun ByteBuffer.readGroups(
        bytes: ByteArray,
        all: List<Channel>
    ): Map<String, List<Channel>> {
        val count = readCount(100_000)
        return LinkedHashMap<String, List<Channel>>(count).apply {
            repeat(count) {
                // put returns the earlier list for a repeated key, so duplicates fail the file.
                check(put(bytes.readString(this@readGroups), readRows(all)) == null)
            }
        }
    }

    private fun DataOutputStream.writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataOutputStream.writeRows(ids: Map<Channel, Int>, rows: List<Channel>) {
        writeInt(rows.size)
        rows.forEach { writeInt(checkNotNull(ids[it])) }
    }

    private fun DataOutputStream.writeGroups(
        ids: Map<Channel, Int>,
        groups: Map<String, List<Channel>>
    ) {
        writeInt(groups.size)
        groups.forEach { (key, rows) -> writeString(key); writeRows(ids, rows) }
    }

    companion object {
        private const val MAGIC = 0x47464231
        private const val MAX_BYTES = 32 * 1024 * 1024L

        /**
         * Length-prefixed strings keep field boundaries unambiguous, and sorting keys and set
         * elements keeps the hash independent of iteration order: a set of "b" and "a" hashes as
         * "a", NUL, "b".
         */
        fun signature(channels: String, settings: Map<String, *>): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.addString("browse-v1")
            digest.addString(channels)
            settings.filterKeys {
                it.startsWith("groups_") || it.startsWith("organization_") ||
                    it.startsWith("channel_name_") || it in setOf("hidden_groups", "hidden_channels",
                    "show_hidden_group_channels", "uk_stations_added", "sort_channels", "sort_groups",
                    "name_editor", "remove_prefixes", "remove_suffixes")
            }.toSortedMap().forEach { (key, value) ->
                digest.addString(key)
                digest.addString(
                    if (value is Set<*>) value.map(Any?::toString).sorted()
                        .joinToString("\u0000") else value.toString()
                )
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        private fun MessageDigest.addString(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
            update(bytes)
        }
    }
}
