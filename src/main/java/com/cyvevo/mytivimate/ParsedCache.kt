package com.cyvevo.mytivimate

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Persists parsed guide lists so a cold start can skip reparsing the source file.
A sidecar index keyed on the source's size + mtime means a changed source file invalidates its cache. */
object ParsedCache {

    /**
     * Checked first on read, so a file that is not in this index layout is refused before any
     * other field is trusted.
     */
    private const val MAGIC = 0x4D545631 // 'M','T','V','1'

    /**
     * The index sits beside its source with ".idx" appended; invalidate deletes this same path.
     */
    private fun index(source: File) = File(source.path + ".idx")

    // Strings are a big-endian Int length + UTF-8 bytes. The reader's `string` caps the length so a corrupt or
    // truncated index is refused instead of attempting a huge allocation.
    private fun string(output: DataOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    /**
     * Any failure (missing file, wrong magic or kind, stale header, truncation, over-long count or
     * string) yields null, which callers take as "reparse the source". Kind 3 is channels and 2 is
     * programmes, so one layout is never read as the other.
     */
    private fun <T> read(source: File, kind: Int, day: Long, allowDayChange: Boolean = false, entry: Reader.() -> T): List<T>? = try {
        FileInputStream(index(source)).use { stream ->
            val reader = Reader(stream)
            require(reader.readInt() == MAGIC && reader.readInt() == kind)
            // A changed source moves its length or mtime, so the index must not be reused.
            require(reader.readLong() == source.length() && reader.readLong() == source.lastModified())
            // The day the index was built is stored; unless allowDayChange is set, an index from another day is refused.
            val builtDay = reader.readLong()
            require(allowDayChange || builtDay == day)
            val count = reader.readInt()
            // Bounds the count so a corrupt header cannot presize a huge list.
            require(count in 0..1_000_000)
            ArrayList<T>(count).apply { repeat(count) { add(reader.entry()) } }
        }
    } catch (_: Exception) { null }

    /**
     * The header order here must match read exactly. The index is written to a temp file and then
     * moved over the old one, so a reader never opens a half-written index. Failures are swallowed
     * and leave any previous index in place.
     */
    private fun <T> write(source: File, kind: Int, day: Long, items: List<T>, entry: DataOutputStream.(T) -> Unit) {
        val index = index(source)
        val temporary = File(index.path + ".tmp")
        runCatching {
            DataOutputStream(BufferedOutputStream(FileOutputStream(temporary), 1 shl 16)).use { stream ->
                stream.writeInt(MAGIC); stream.writeInt(kind)
                stream.writeLong(source.length()); stream.writeLong(source.lastModified())
                stream.writeLong(day)
                stream.writeInt(items.size)
                items.forEach { stream.entry(it) }
            }
            Files.move(temporary.toPath(), index.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        temporary.delete()  // the half-written temp must not survive a failure.
    }

    /** Big-endian reader over one 64 KiB buffer that is refilled with large reads. */
private class Reader(private val input: InputStream) {
        private val buffer = ByteArray(1 shl 16)
        private var position = 0
        private var limit = 0

        /**
         * Moves the unread bytes to the front, then reads until count bytes are buffered. count
         * must not exceed the 64 KiB buffer, which is why string() copies longer values in chunks.
         */
        private fun ensure(count: Int) {
            if (limit - position >= count) return
            System.arraycopy(buffer, position, buffer, 0, limit - position)
            limit -= position; position = 0
            // A read may return fewer bytes than asked. End of stream throws, and read() turns
            // that into null.
            while (limit < count) { val got = input.read(buffer, limit, buffer.size - limit); if (got < 0) throw EOFException(); limit += got }
        }

        fun readInt(): Int {
            ensure(4); var value = 0
            // Big-endian, matching DataOutputStream.writeInt; bytes 00 00 01 02 give 258.
            repeat(4) { value = value shl 8 or (buffer[position++].toInt() and 0xff) }
            return value
        }
        /**
         * The low half is masked so its sign bit does not spill into the high 32 bits; a low int
         * of -1 becomes 0xffffffffL.
         */
        fun readLong(): Long = (readInt().toLong() shl 32) or (readInt().toLong() and 0xffffffffL)

        fun string(): String {
            val length = readInt()
            require(length in 0..1_048_576)
            if (length == 0) return ""
            if (length <= buffer.size) {
                ensure(length); val text = String(buffer, position, length, Charsets.UTF_8); position += length; return text
            }
            val bytes = ByteArray(length); var copied = 0
            // ensure(1) guarantees at least one unread byte, so take is always positive.
            while (copied < length) { ensure(1); val take = minOf(length - copied, limit - position); System.arraycopy(buffer, position, bytes, copied, take); position += take; copied += take }
            return String(bytes, Charsets.UTF_8)
        }
    }

    fun channels(source: File): List<Channel>? {
        val pool = GuideTextPool(4096)
        // The field order must match the writer below. Day -1 is used for both reading and
        // writing, so a channel index is never refused for its age.
        return read(source, 3, -1L) { Channel(string(), string(), pool.keep(string()), string(), string(), pool.keep(string()), string(), pool.keep(string()), string(), readInt()) }
    }

    fun channels(source: File, items: List<Channel>) =
        write(source, 3, -1L, items) { string(this, it.id); string(this, it.name); string(this, it.group);
            string(this, it.url); string(this, it.logo); string(this, it.playlist); string(this, it.epgId);
            string(this, it.catchupMode); string(this, it.catchupSource); writeInt(it.catchupDays) }

fun programmes(source: File, allowDayChange: Boolean = false): List<Programme>? {
        // Programme strings are heavily repeated, so they are pooled to keep one copy of each value.
        val pool = GuideTextPool()
        // The day is whole UTC days since the epoch: 172_800_000 ms / 86_400_000 = day 2.
        // Programmes cached on an earlier day are refused unless allowDayChange is set.
        return read(source, 2, System.currentTimeMillis() / 86_400_000, allowDayChange) { Programme(pool.keep(string()), pool.keep(string()), readLong(), readLong(), pool.keep(string())) }
    }

    fun programmes(source: File, items: List<Programme>) =
        write(source, 2, System.currentTimeMillis() / 86_400_000, items) { string(this, it.channel); string(this, it.title); writeLong(it.start); writeLong(it.end); string(this, it.description) }

    fun invalidate(source: File) { index(source).delete() }
}
