/*
 * Saves a list of LibraryItem records to a binary index file beside a source file, and loads them
 * back. write stores a version number, the source's length and modification time, a record count,
 * and then each item's fields as length-prefixed UTF-8 strings. It commits the file through
 * AtomicFile and then rebuilds LibrarySearchIndex. read accepts the index only while the source
 * length and timestamp still match. It returns null on any exception that is not an Error. The
 * field order in write and read must stay identical.
 */
package com.cyvevo.mytivimate

import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

internal object LibraryCache {
    /**
     * The index path is the source path with ".idx" appended, so "movies.m3u" gives
     * "movies.m3u.idx".
     */
    private fun index(source: File) = File(source.path + ".idx")
    fun read(
        source: File,
        progress: (Int) -> Unit = {},
    ): List<LibraryItem>? {
        return runCatching {
            DataInputStream(AtomicFile(index(source)).openRead().buffered()).use { input ->
                // Three known format versions; later ones append extra fields.
                val version = input.readInt()
                // The two older versions lack one or both trailing fields, which are filled with
                // empty strings further down.
                require(version in 1296843313..1296843315)
                // The index is only valid for the exact source file it was built from.
                require(input.readLong() == source.length())
                require(input.readLong() == source.lastModified())
                val count = input.readInt()
                // A count outside this range fails the require, so the whole read returns null.
                require(count in 0..1_000_000)
                val shared = mutableMapOf<String, String>()

                fun text(): String {
                    val size = input.readInt()
                    // A length over 1 MiB is rejected the same way.
                    require(size in 0..1_048_576)
                    // An empty field returns at once without allocating a byte array.
                    if (size == 0) return ""
                    return ByteArray(size).also(input::readFully).toString(Charsets.UTF_8)
                }

                // Reuses one instance for repeated values.
                fun shared(): String = text().let { shared.getOrPut(it) { it } }
                // The reads follow the order of write's listOf, and the last two fields are read
                // only for newer versions.
                List(count) { row ->
                    if (row % 10_000 == 0) progress(row)
                    LibraryItem(
                        text(),
                        shared(),
                        text(),
                        shared(),
                        text(),
                        shared(),
                        text(),
                        text(),
                        text(),
                        text(),
                        text(),
                        text(),
                        text(),
                        text(),
                        text(),
                        text(),
                        text(),
                        text(),
                        if (version >= 1296843314) text() else "",
                        if (version >= 1296843315) shared() else "",
                    )
                }
            }
        }.getOrElse {
            // Errors such as OutOfMemoryError propagate, while a missing file, EOF or failed
            // require give null.
            if (it is Error) throw it
            null
        }
    }

    fun write(
        source: File,
        items: List<LibraryItem>,
    ) {
        val atomic = AtomicFile(index(source))
        var stream: java.io.FileOutputStream? = null
        try {
            // Writes go to a temporary file, and the old index stays until finishWrite replaces
            // it.
            stream = atomic.startWrite()
            val output = DataOutputStream(stream!!.buffered())
            // Always writes the newest version, so all twenty fields are stored.
            output.writeInt(1296843315)
            output.writeLong(source.length())
            output.writeLong(source.lastModified())
            output.writeInt(items.size)
            items.forEach { item ->
                listOf(
                    item.id,
                    item.source,
                    item.remoteId,
                    item.kind,
                    item.name,
                    item.category,
                    item.poster,
                    item.rating,
                    item.year,
                    item.extension,
                    item.direct,
                    item.plot,
                    item.cast,
                    item.director,
                    item.genre,
                    item.trailer,
                    item.backdrop,
                    item.duration,
                    item.added,
                    item.language,
                ).forEach {
                    // The prefix is the UTF-8 byte count rather than the character count, so "é"
                    // is written with length 2.
                    it.toByteArray(Charsets.UTF_8).let { bytes ->
                        output.writeInt(bytes.size)
                        output.write(bytes)
                    }
                }
            }
            // Flushing pushes the buffered bytes into the stream before finishWrite syncs and
            // commits it.
            output.flush()
            atomic.finishWrite(stream)
            // A failure in the search index rebuild is ignored, and the cache file stays
            // committed.
            runCatching { LibrarySearchIndex.build(source) }
        } catch (e: Exception) {
            // The temporary file is discarded and the previous index kept, and stream is still
            // null if startWrite threw.
            stream?.let(atomic::failWrite)
        }
    }
}
