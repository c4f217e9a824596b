/*
 * Saves a channel list to a binary file and loads it back. The file holds a header, a table of
 * distinct strings, fixed-size channel records and a CRC32 trailer over the whole file. write
 * collects each channel's nine text fields into the string table, writes everything to a temporary
 * file and then moves that file over the target. read checks the size, trailer, magic and
 * signature before decoding, and returns null on any failure. signature hashes playlist data and
 * sidecar file metadata, so a stored file only loads for the same playlist state.
 */
package com.cyvevo.mytivimate

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream

class SavedChannels(private val file: File) {
    /**
     * Set as the version tag plus the CRC of everything after the header, so it excludes the magic
     * and signature; it is null after any failed read or write.
     */
    internal var identity: String? = null
        private set

    /**
     * Only a successful read sets this (signature plus whole-file CRC); write leaves it null.
     */
    internal var legacyIdentity: String? = null
        private set

    fun read(signature: String): List<Channel>? =
        try {
            identity = null
            legacyIdentity = null
            val length = file.length()
            // The size bounds are checked before readBytes, which caps memory use; the 24-byte
            // minimum is four ints plus the 8-byte trailer.
            require(length >= minimumFileBytes && length <= maximumFileBytes)
            val bytes = file.readBytes()
            val fileCrcOffset = bytes.size - 8
            val buffer = ByteBuffer.wrap(bytes)
            // The CRC covers every byte except the last 8, and the result is compared with the
            // big-endian long that writeLong stored there.
            val fileChecksum = CRC32().apply { update(bytes, 0, fileCrcOffset) }.value
            require(fileChecksum == buffer.getLong(fileCrcOffset))
            // The limit hides the trailer from the parsing below, so remaining() counts only
            // content bytes.
            buffer.limit(fileCrcOffset)
            require(buffer.int == magic)
            require(bytes.readString(buffer) == signature)
            val contentStart = buffer.position()
            val strings = buffer.getInt().also {
                // Each string needs at least its 4-byte length, so a count above remaining/4
                // cannot be valid; this also bounds the array allocation.
                require(it in 0..maximumStrings && it <= buffer.remaining() / Int.SIZE_BYTES)
            }.let { count -> Array(count) { bytes.readString(buffer) } }
            val count = buffer.getInt()
            // Each record is exactly 10 ints, so 3 channels must leave exactly 120 bytes; any
            // surplus or shortfall is rejected. The Long multiplication avoids Int overflow.
            require(count in 0..maximumChannels && count * channelRecordBytes.toLong() == buffer.remaining().toLong())
            val channels = ArrayList<Channel>(count)
            repeat(count) {
                // The argument order must match writeFields; an out-of-range index throws, which
                // makes read return null.
                channels += Channel(
                    strings.text(buffer),
                    strings.text(buffer),
                    strings.text(buffer),
                    strings.text(buffer),
                    strings.text(buffer),
                    strings.text(buffer),
                    strings.text(buffer),
                    strings.text(buffer),
                    strings.text(buffer),
                    buffer.int,
                )
            }
            // Starts at contentStart, just after the signature, to match the writer's reset point.
            val contentChecksum = CRC32().apply { update(bytes, contentStart, fileCrcOffset - contentStart) }.value
            identity = "$contentIdentityVersion:$contentChecksum"
            legacyIdentity = "$signature:$fileChecksum"
            channels
        } catch (e: Exception) {
        null
        }

    private fun ByteArray.readString(buffer: ByteBuffer): String {
        // Checking against remaining keeps the String constructor inside the limited content.
        val length = buffer.getInt().also { require(it in 0..maximumStringBytes && it <= buffer.remaining()) }
        val text = String(this, buffer.position(), length, Charsets.UTF_8)
        buffer.position(buffer.position() + length)
        return text
    }

    private fun Array<String>.text(buffer: ByteBuffer): String = this[buffer.getInt()]

    fun write(signature: String, channels: List<Channel>): Boolean {
        identity = null
        legacyIdentity = null
        val temporaryFile = File("${file.path}.tmp")
        return try {
            require(channels.size <= maximumChannels)
            val strings = LinkedHashMap<String, Int>()
            // getOrPut gives each new string the next index, and LinkedHashMap keeps that order,
            // so writing the keys in order places each string at its own index.
            channels.forEach { channel -> channel.writeFields { strings.getOrPut(it) { strings.size } } }
            require(strings.size <= maximumStrings)
            val fileChecksum = CRC32()
            val contentChecksum = CRC32()
            // Bytes pass through the buffer and then both checksums before reaching the file, so a
            // checksum only sees bytes after a flush.
            val contentIdentity = DataOutputStream(
                BufferedOutputStream(CheckedOutputStream(CheckedOutputStream(FileOutputStream(temporaryFile), fileChecksum), contentChecksum), 65536),
            ).use { output ->
                output.writeInt(magic)
                output.writeString(signature)
                // Without this flush, buffered header bytes would reach contentChecksum after the
                // reset and be counted.
                output.flush()
                // The content checksum covers everything after the header.
                contentChecksum.reset()
                output.writeInt(strings.size)
                strings.keys.forEach { output.writeString(it) }
                output.writeInt(channels.size)
                channels.forEach { channel ->
                    channel.writeFields { output.writeInt(strings.getValue(it)) }
                    output.writeInt(channel.catchupDays)
                }
                // Flushing first makes both CRC values include every content byte; the trailer
                // written next is covered by neither.
                output.flush()
                contentChecksum.value
                .also { output.writeLong(fileChecksum.value) }
            }
            // An oversized file is never moved into place; finally deletes it.
            require(temporaryFile.length() <= maximumFileBytes)
            Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            identity = "$contentIdentityVersion:$contentIdentity"
            true
        } catch (e: Exception) {
            false
        } finally {
            // After a successful move nothing is left here; on failure this removes the partial
            // file.
            temporaryFile.delete()
        }
    }

    /**
     * This fixed nine-field order is shared by string collection, record writing and read's
     * constructor arguments.
     */
    private fun Channel.writeFields(function: (String) -> Unit) {
        function(id)
        function(name)
        function(group)
        function(url)
        function(logo)
        function(playlist)
        function(epgId)
        function(catchupMode)
        function(catchupSource)
    }

    private fun DataOutputStream.writeString(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        require(bytes.size <= maximumStringBytes)
        writeInt(bytes.size)
        write(bytes)
    }

    companion object {
        private const val magic = 0x47464331
        private const val contentIdentityVersion = "channel-content-v1"
        private const val maximumFileBytes = 128L * 1024L * 1024L
        private const val maximumChannels = 1_000_000
        private const val maximumStrings = 1_000_000
        private const val maximumStringBytes = 1 shl 20
        private const val channelRecordBytes =
            Int.SIZE_BYTES * 10
        private const val minimumFileBytes =
            (Int.SIZE_BYTES * 4) + Long.SIZE_BYTES

        /**
         * Each value gets a 4-byte length prefix so that adjacent values cannot run together;
         * playlist order changes the hash.
         */
        fun signature(directory: File, playlists: List<Playlist>): String {
            val digest = MessageDigest.getInstance("SHA-256")
            fun add(value: String) {
                val bytes = value.toByteArray(Charsets.UTF_8)
                digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
                digest.update(bytes)
            }
            add("completed-channels-v1")
            playlists.forEach { playlist ->
                add(playlist.id)
                add(playlist.url)
                listOf("m3u", "nfl-labels.json", "sports-event-labels.json").forEach { extension ->
                    File(directory, "${playlist.id}.$extension").let {
                        // A missing sidecar file reports length and lastModified as 0, so its
                        // later creation changes the signature.
                        add(it.length().toString())
                        add(it.lastModified().toString())
                    }
                }
            }
            // Two lowercase hex digits per byte give 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
