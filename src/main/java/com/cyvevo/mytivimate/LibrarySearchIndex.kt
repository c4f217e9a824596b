/*
 * Builds, loads and queries a compact search index stored beside a catalog file. build streams the
 * ".idx" catalog once, keeping each record's byte offset, normalized title, category and English
 * flag, then writes them to a ".search" file. read reloads that file only when its stored
 * four-value signature still matches both files on disk. matches filters and ranks entries by
 * query score, and cards seeks to the chosen offsets to rebuild full LibraryItem records, checking
 * the signature before and after.
 */
package com.cyvevo.mytivimate

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

object LibrarySearchIndex {
    private const val MAGIC = 0x4C534931
    /**
     * offset is where the record starts in the catalog, so cards can seek straight to it.
     */
    data class Entry(val offset: Long, val title: String, val category: String, val english: Boolean)
    /**
     * stamp is the signature the index was built against; cards compares it with the current one.
     */
    data class Directory(val categories: Set<String>, val entries: List<Entry>, val stamp: List<Long>) {
        // Rough in-memory size estimate of the index.
        val bytes = entries.sumOf { it.title.length * 2 + 64 } + categories.sumOf { it.length * 2 + 48 }
    }

    /**
     * Reads a 4-byte length, then that many UTF-8 bytes; lengths outside 0 to 1 MiB fail require,
     * which bounds allocation on a corrupt file.
     */
    private fun DataInput.text(): String {
        val size = readInt(); require(size in 0..(1 shl 20))
        return ByteArray(size).also { readFully(it) }.toString(Charsets.UTF_8)
    }

    private fun DataOutput.text(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8); writeInt(bytes.size); write(bytes)
    }

    private fun catalog(source: File) = File(source.path + ".idx")
    /**
     * Any change in length or modification time of the source or its catalog makes a stored index
     * stale.
     */
    private fun signature(source: File) = listOf(source.length(), source.lastModified(), catalog(source).length(), catalog(source).lastModified())

    /**
     * Returns null on any exception (missing file, wrong magic, stale signature, bad counts,
     * trailing bytes) so the caller can rebuild; Errors are rethrown.
     */
    fun read(source: File): Directory? = runCatching {
        DataInputStream(BufferedInputStream(File(source.path + ".search").inputStream(), 65536)).use { input ->
            require(input.readInt() == MAGIC)
            val stored = List(4) { input.readLong() }
            require(stored == signature(source))
            val count = input.readInt(); require(count in 0..100_000)
            val categories = List(count) { input.text() }
            val rows = input.readInt(); require(rows in 0..1_000_000)
            // The category is stored as an index into categories; an out-of-range index throws, so
            // read returns null.
            val entries = List(rows) { Entry(input.readLong(), input.text(), categories[input.readInt()], input.readBoolean()) }
            require(input.read() == -1)
            Directory(categories.toSet(), entries, stored)
        }
    }.onFailure { if (it is Error) throw it }.getOrNull()

    @Throws(IOException::class)
    fun build(source: File, cancelled: () -> Boolean = { false }): Directory {
        val stamp = signature(source)
        val entries = ArrayList<Entry>()
        val categories = LinkedHashSet<String>()
        DataInputStream(BufferedInputStream(catalog(source).inputStream(), 65536)).use { input ->
            val version = input.readInt(); require(version in 1296843313..1296843315)
            // The catalog header must carry the source's current length and modification time.
            require(input.readLong() == stamp[0] && input.readLong() == stamp[1])
            val count = input.readInt(); require(count in 0..1_000_000)
            // Byte offset of the current record; the catalog header is 24 bytes.
            var offset = 24L
            // Equal category names share one String instance across entries.
            val interned = HashMap<String, String>()
            // Each field adds 4 plus its byte length to offset, e.g. a 10-byte title advances it
            // by 14.
            fun field(): String { val size = input.readInt(); require(size in 0..(1 shl 20)); offset += 4L + size; return ByteArray(size).also { input.readFully(it) }.toString(Charsets.UTF_8) }
            // skipBytes may skip less than asked, so it loops; a zero return is treated as end of
            // file.
            fun skip() { var left = input.readInt(); require(left in 0..(1 shl 20)); offset += 4L + left; while (left > 0) left -= input.skipBytes(left).also { if (it == 0) throw EOFException() } }
            repeat(count) {
                if (cancelled()) throw CancellationException()
                val offsetAtStart = offset
                // Title and category are the 5th and 6th fields, matching fields[4] and fields[5]
                // in cards.
                repeat(4) { skip() }
                val title = field()
                val name = field()
                val category = interned.getOrPut(name) { name }
                repeat(12) { skip() }
                if (version >= 1296843314) skip()
                val nfo = if (version >= 1296843315) field() else ""
                // Only title, category and the 20th field (as language) are filled; they feed the
                // stored title and English flag.
                val item = LibraryItem("", "", "", "", title, category, language = nfo)
                entries += Entry(offsetAtStart, SearchText.normalize(MediaSearchLabel.title(item)), category, LibrarySearch.english(item))
                categories += category
            }
        }
        // Rechecked after the pass so an index is never written from a catalog that changed
        // mid-read.
        require(stamp == signature(source)) { "Catalog changed during indexing" }
        // Writing to .tmp and then atomically moving it over .search means a reader never sees a
        // half-written file.
        val target = File(source.path + ".search"); val temp = File(target.path + ".tmp")
        try {
            DataOutputStream(BufferedOutputStream(temp.outputStream(), 65536)).use { output ->
                output.writeInt(MAGIC); stamp.forEach(output::writeLong); output.writeInt(categories.size); categories.forEach { output.text(it) }
                // categories keeps insertion order, so these ids match read's
                // categories[readInt()] lookup.
                val ids = categories.withIndex().associate { it.value to it.index }
                output.writeInt(entries.size); entries.forEach { output.writeLong(it.offset); output.text(it.title); output.writeInt(ids.getValue(it.category)); output.writeBoolean(it.english) }
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (error: Throwable) { temp.delete(); throw error }
        temp.delete()
        return Directory(categories, entries, stamp)
    }

    /**
     * A negative score means no match; cancellation returns an empty list instead of throwing.
     */
    fun matches(directory: Directory, query: String, englishOnly: Boolean, hidden: Set<String>, cancelled: () -> Boolean = { false }): List<Entry> {
        val parsed = SearchText.Query(query)
        val rows = ArrayList<Pair<Entry, Int>>()
        directory.entries.forEach { entry -> if (cancelled()) return emptyList()
            if (entry.category !in hidden && (!englishOnly || entry.english)) parsed.scoreNormalized(entry.title).let { score -> if (score >= 0) rows += entry to score } }
        // Lower scores come first; the sort is stable, so ties keep directory order.
        return rows.sortedBy { it.second }.map { it.first }
    }

    @Throws(IOException::class)
    fun cards(source: File, directory: Directory, entries: List<Entry>, cancelled: () -> Boolean = { false }): List<LibraryItem> {
        if (entries.isEmpty()) return emptyList()
        // Checked before and after reading, so items from a changed catalog are never returned.
        require(directory.stamp == signature(source)) { "Catalog changed; retry search" }
        return RandomAccessFile(catalog(source), "r").use { input ->
            val version = input.readInt(); require(version in 1296843313..1296843315)
            require(input.readLong() == source.length() && input.readLong() == source.lastModified())
            entries.mapNotNull { entry -> if (cancelled()) return emptyList(); input.seek(entry.offset)
                // 18, 19 or 20 fields by version; absent trailing fields become empty strings.
                val fields = List(if (version >= 1296843315) 20 else if (version >= 1296843314) 19 else 18) { input.text() }
                LibraryItem(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8], fields[9], fields[10], fields[11], fields[12], fields[13], fields[14], fields[15], fields[16], fields[17], fields.getOrNull(18).orEmpty(), fields.getOrNull(19).orEmpty()) }.also { require(directory.stamp == signature(source)) { "Catalog changed; retry search" } }
        }
    }
}
