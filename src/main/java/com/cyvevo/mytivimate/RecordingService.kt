/*
 * Records live streams to storage in a foreground service, up to three at once on a three-thread
 * pool. onStartCommand either stops a recording by id or looks up its RecordingEntry in
 * RecordingStore, checks the license and the limit, and hands the entry to a worker that writes
 * either a plain HTTP stream or polled HLS segments through a byte-counting stream. The shared set
 * active and map connections let stop requests, timeouts and onDestroy end a worker: its read
 * loops check continuing, and disconnecting its open connection unblocks a pending read. Each
 * worker saves the final state and stops the service once no ids remain.
 */
package com.cyvevo.mytivimate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.cyvevo.mytivimate.licensing.LicenseClient
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class RecordingService : Service() {
    private lateinit var store: RecordingStore
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Three threads match the three-recording limit enforced in onStartCommand.
     */
    private val executor = Executors.newFixedThreadPool(3)
    /**
     * Ids of running recordings; removing an id is how a worker is told to stop.
     */
    private val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds the latest connection opened per id, replaced on each request, so a stop can
     * disconnect it.
     */
    private val connections = ConcurrentHashMap<String, HttpURLConnection>()

    override fun onCreate() {
        super.onCreate()
        // The partial wake lock keeps the CPU running with the screen off; its timeout of
        // 6*60*60*1000 = 21,600,000 ms releases it after six hours even if onDestroy never runs.
        wakeLock = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_tivimate:recording").apply { acquire(6 * 60 * 60 * 1000L) }
        store = RecordingStore(this)
        // Recordings left in the "Recording" state belong to a process that no longer runs.
        store.all().filter { it.state == "Recording" }.forEach { store.put(it.copy(state = "Interrupted", error = "The recording process stopped.")) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("recording", "Recording status", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("id") ?: return START_NOT_STICKY
        // Removing the id first makes the worker's next continuing check return false, and its
        // finish then sees stillActive as false and saves Stopped rather than Completed.
        if (intent.getBooleanExtra("stop", false)) { active.remove(id); connections.remove(id)?.disconnect(); if (active.isEmpty()) stopSelf(); return START_NOT_STICKY }
        // Started with startForegroundService, the service enters the foreground before any check that may end it.
        startForeground(7402, Notification.Builder(this, "recording").setSmallIcon(android.R.drawable.ic_menu_save).setContentTitle("my_tivimate is recording").setVisibility(Notification.VISIBILITY_PRIVATE).build())
        val entry = store.all().firstOrNull { it.id == id } ?: run { stopSelf(); return START_NOT_STICKY }
        if (!LicenseClient.allows(this)) {
            store.put(entry.copy(state = "Failed", error = "Open GF75 to renew or verify player access."))
            if (active.isEmpty()) stopSelf()
            return START_NOT_STICKY
        }
        // With three ids already active, a new id is saved as Failed; resending an id that is
        // already running passes here and is dropped by the add below.
        if (active.size >= 3 && id !in active) { store.put(entry.copy(state = "Failed", error = "Three recordings are already active.")); return START_NOT_STICKY }
        // Foreground is entered before the add check, so every accepted start refreshes the
        // notification with that entry's title.
        startForeground(7402, Notification.Builder(this, "recording").setSmallIcon(android.R.drawable.ic_menu_save).setContentTitle("my_tivimate is recording").setContentText(entry.title).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE).build())
        if (!active.add(id)) return START_NOT_STICKY
        executor.execute {
            var bytes = 0L; var error: Throwable? = null
            var recording = entry.copy(state = "Recording"); store.put(recording)
            recording = try {
                val uri = store.createMedia(entry)
                recording = recording.copy(mediaUri = uri.toString()); store.put(recording.copy(state = "Recording"))
                // For file URIs this fails unless more than 64L*1024*1024 = 67,108,864 bytes are
                // free, and the require message becomes the entry's message.
                if (uri.scheme == "file") require(store.mediaFile(id).parentFile!!.usableSpace > 64L * 1024 * 1024) { "Insufficient recording storage." }
                store.output(uri).use { stream ->
                    // Counts every byte written so the entry can report the recorded size.
                    val counted = object : java.io.FilterOutputStream(stream) {
                        override fun write(b: Int) { out.write(b); bytes++ }
                        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); bytes += len }
                    }
                    if (URL(entry.url).path.endsWith(".m3u8", true)) recordHls(entry, counted) else recordStream(entry, counted)
                    counted.flush()
                }
                require(bytes > 0) { "The provider returned an empty stream." }
                recording
            } catch (e: Throwable) { error = e; recording }
            // stillActive is false when a stop request or onTimeout already removed the id.
            val stillActive = active.remove(id); connections.remove(id)?.disconnect()
            // Errors after a stop or past the scheduled end are ignored, since disconnecting or
            // ending causes them; a read failing after end gives null and the entry is Completed.
            // Only IllegalArgumentException messages, raised by require and the HTTP status check,
            // are shown as they are.
            val message = when { error == null -> null; !stillActive || System.currentTimeMillis() >= recording.end -> null; error is IllegalArgumentException -> error?.message; else -> "Stream disconnected or recording folder unavailable." }
            val state = if (message != null) "Failed" else if (stillActive) "Completed" else "Stopped"
            store.put(recording.copy(state = state, bytes = bytes, error = message.orEmpty()))
            // Pref record_notify: a notice when a recording ends.
            if (getSharedPreferences("my_tivimate", MODE_PRIVATE).getBoolean("record_notify", false)) getSystemService(NotificationManager::class.java)
                .notify(id.hashCode(), Notification.Builder(this, "recording").setSmallIcon(android.R.drawable.ic_menu_save).setContentTitle("Recording ${state.lowercase()}").setContentText(entry.title).setVisibility(Notification.VISIBILITY_PRIVATE).build())
            if (active.isEmpty()) stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * The connection is registered before responseCode is read, which sends the request, so a stop
     * can abort it while it connects; a non-2xx status throws IllegalArgumentException so its text
     * reaches the entry.
     */
    private fun connection(entry: RecordingEntry, address: String) = (URL(address).openConnection() as HttpURLConnection).apply {
        connections[entry.id] = this
        connectTimeout = 15_000
        readTimeout = 10_000
        setRequestProperty("User-Agent", getSharedPreferences("my_tivimate", MODE_PRIVATE).getString("agent", "my_tivimate/0.1"))
        if (responseCode !in 200..299) throw IllegalArgumentException("Provider returned HTTP $responseCode.")
    }

    /**
     * Checked before every buffer read, so losing license access fails the recording with this
     * message, while a stop or reaching entry.end just ends the loop.
     */
    private fun continuing(entry: RecordingEntry): Boolean {
        if (!LicenseClient.allows(this)) throw IllegalArgumentException("GF75 access ended. Open the player to renew or verify access.")
        return entry.id in active && System.currentTimeMillis() < entry.end
    }

    private fun recordStream(entry: RecordingEntry, stream: java.io.OutputStream) {
        val connection = connection(entry, entry.url)
        try { connection.inputStream.use { input -> val buffer = ByteArray(1 shl 16); while (continuing(entry)) { val count = input.read(buffer); if (count < 0) break; stream.write(buffer, 0, count) } } } finally { connection.disconnect() }
    }

    private fun text(entry: RecordingEntry, address: String): String {
        val connection = connection(entry, address)
        // Reads the playlist whole, capped at 2*1024*1024 = 2,097,152 characters.
        try { return connection.inputStream.bufferedReader().use { reader -> buildString { val chars = CharArray(8192); while (true) { val count = reader.read(chars); if (count < 0) break; require(length + count <= 2 * 1024 * 1024) { "HLS playlist is too large." }; append(chars, 0, count) } } } } finally { connection.disconnect() }
    }

    private fun recordHls(entry: RecordingEntry, stream: java.io.OutputStream) {
        var playlist = entry.url
        // Media sequence number of the last segment already written.
        var previous = -1L
        while (continuing(entry)) {
            val lines = text(entry, playlist)
            require(lines.trimStart().startsWith("#EXTM3U")) { "Invalid HLS playlist." }
            // Segments are written back to back, which only yields a playable file for unencrypted
            // whole segments, so these tags reject the playlist.
            require(!lines.contains("#EXT-X-KEY") && !lines.contains("#EXT-X-MAP") && !lines.contains("#EXT-X-BYTERANGE")) { "Recording encrypted, fragmented-MP4 or byte-range HLS is not supported yet." }
            val rows = lines.lines().map { it.trim() }
            // A master playlist: follow the first variant stream.
            val variant = rows.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
            // The variant URI is resolved against the playlist URL, and the loop then fetches the
            // variant without writing anything.
            if (variant >= 0) { playlist = URL(playlist).let { base -> rows.drop(variant + 1).first { it.isNotBlank() && !it.startsWith('#') }.let { URL(base, it).toString() } }; continue }
            // Without a sequence tag, numbering starts at 0.
            val first = rows.firstOrNull { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }?.substringAfter(':')?.toLongOrNull() ?: 0L
            val segments = rows.filterNot { it.isBlank() || it.startsWith('#') }
            for ((index, segment) in segments.withIndex()) {
                val sequence = first + index
                // If the first poll has MEDIA-SEQUENCE 100 and three segments, it writes 100 to
                // 102; a later poll starting at 101 with four segments writes only 103 and 104.
                if (sequence > previous) {
                    if (!continuing(entry)) break
                    val connection = connection(entry, URL(URL(playlist), segment).toString())
                    // 0x47 is the MPEG-TS sync byte.
                    try { connection.inputStream.use { input -> val buffer = ByteArray(1 shl 16); var firstPacket = true; while (continuing(entry)) { val count = input.read(buffer); if (count < 0) break; if (firstPacket) { require(count > 0 && buffer[0] == 0x47.toByte()) { "Only MPEG-TS HLS recording is currently supported." }; firstPacket = false }; stream.write(buffer, 0, count) } } } finally { connection.disconnect() }
                    previous = sequence
                }
            }
            // ENDLIST marks a finished playlist, so the method returns after its last segments;
            // otherwise it waits 1.5 s before polling again.
            if (lines.contains("#EXT-X-ENDLIST")) return
            Thread.sleep(1500)
        }
    }

    /**
     * Clearing active makes every worker finish as Stopped, and disconnecting unblocks any read
     * still waiting.
     */
    override fun onTimeout(startId: Int, fgsType: Int) { active.clear(); connections.values.forEach { it.disconnect() }; stopSelf() }

    override fun onDestroy() {
        // active is cleared before shutdownNow interrupts the workers, so each one ends its loop
        // and records Stopped.
        active.clear(); connections.values.forEach { it.disconnect() }; executor.shutdownNow()
        wakeLock?.takeIf { it.isHeld }?.release(); super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
