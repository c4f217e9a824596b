/*
 * Keeps recording entries as one JSON array in an app-private file, and manages their media files
 * and wake-up alarms. Each change reads the whole list through all(), edits it and rewrites the
 * file through AtomicFile, and a lock shared by all instances serializes these steps. schedule()
 * saves an entry before arming an alarm that broadcasts to RecordingAlarm, and restoreSchedules()
 * re-arms entries still due or marks them Missed. Media is either a .ts file in app storage or a
 * document in a folder tree the user picked, told apart by a mediaUri starting with content:.
 */
package com.cyvevo.mytivimate

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray

class RecordingStore(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, "recordings.json"))

    /**
     * A missing or unreadable file yields an empty list instead of an exception; an entry lacking a
     * required field is skipped, so a rewrite keeps every other entry.
     */
    fun all(): List<RecordingEntry> = synchronized(lock) {
        runCatching {
            // openRead throws when the file does not exist yet, which the outer runCatching turns
            // into an empty list.
            val text = file.openRead().bufferedReader().use { it.readText() }
            val array = JSONArray(text)
            (0 until array.length()).mapNotNull { runCatching { RecordingEntry.from(array.getJSONObject(it)) }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    fun put(entry: RecordingEntry) = synchronized(lock) {
        // all() takes the same lock again, which works because JVM monitors are reentrant; an
        // entry with the same id is dropped and the new one appended at the end.
        val entries = all().filterNot { it.id == entry.id } + entry
        val output = file.startWrite()
        try {
            output.write(JSONArray(entries.map { it.json() }).toString().toByteArray())
            file.finishWrite(output)
        } catch (error: Throwable) {
            // failWrite discards the partial output so the previous file stays intact, then the
            // error is rethrown to the caller.
            file.failWrite(output)
            throw error
        }
    }

    fun replaceMetadata(entries: List<RecordingEntry>) = synchronized(lock) {
        // Alarms of every entry currently stored are cancelled, and none are set for the new list,
        // so those entries stay unarmed until they are scheduled again.
        all().forEach { context.getSystemService(AlarmManager::class.java).cancel(pending(it.id)) }
        val output = file.startWrite()
        try {
            output.write(JSONArray(entries.map { it.json() }).toString().toByteArray())
            file.finishWrite(output)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    fun mediaFile(id: String): File {
        // Only letters, digits and hyphens pass, so an id cannot add path segments; anything else
        // throws IllegalArgumentException.
        require(id.matches(Regex("[a-zA-Z0-9-]+")))
        // When external storage is unavailable, getExternalFilesDir returns null and internal
        // storage is used.
        val root = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        return File(root, "recordings").apply { mkdirs() }.resolve("$id.ts")
    }
    fun playbackUri(entry: RecordingEntry) = if (entry.mediaUri.isNotBlank()) Uri.parse(entry.mediaUri) else Uri.fromFile(mediaFile(entry.id))
    /**
     * A content document has no File to measure, so the stored byte count stands in for its size.
     */
    fun hasMedia(entry: RecordingEntry) = if (entry.mediaUri.startsWith("content:")) entry.bytes > 0
        else mediaFile(entry.id).let { it.exists() && it.length() > 0 }
    fun mediaSize(entry: RecordingEntry) = if (entry.mediaUri.startsWith("content:")) entry.bytes else mediaFile(entry.id).length()
    fun createMedia(entry: RecordingEntry): Uri {
        val tree = context.getSharedPreferences("my_tivimate", Context.MODE_PRIVATE).getString("recording_tree", "").orEmpty()
        if (tree.isBlank()) return Uri.fromFile(mediaFile(entry.id))
        val treeUri = Uri.parse(tree)
        val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        // For example, the title "News: Late/Night" becomes "News_ Late_Night-" followed by the id
        // and ".ts"; the title part is cut to 80 characters.
        val name = "${entry.title.replace(Regex("[^a-zA-Z0-9 ._-]"), "_").take(80)}-${entry.id}.ts"
        return DocumentsContract.createDocument(context.contentResolver, parent, "video/mp2t", name)
            ?: error("Could not create recording in the selected folder")
    }
    fun output(uri: Uri) = context.contentResolver.openOutputStream(uri, "w") ?: error("Could not open recording folder")
    private fun deleteMedia(entry: RecordingEntry) {
        if (entry.mediaUri.startsWith("content:")) {
            DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(entry.mediaUri))
            return
        }
        mediaFile(entry.id).delete()
    }

    fun remove(id: String) = synchronized(lock) {
        cancel(id)
        // Media is deleted before the list is rewritten, so if the deletion throws, the entry
        // stays in the file.
        all().firstOrNull { it.id == id }?.let(::deleteMedia)
        val entries = all().filterNot { it.id == id }
        val output = file.startWrite()
        try {
            output.write(JSONArray(entries.map { it.json() }).toString().toByteArray())
            file.finishWrite(output)
        } catch (error: Throwable) {
            file.failWrite(output)
            throw error
        }
    }

    /**
     * The action carries the id, so different ids give distinct PendingIntents even when their
     * hash codes collide.
     */
    private fun pending(id: String) = PendingIntent.getBroadcast(
        context, id.hashCode(), Intent(context, RecordingAlarm::class.java).setAction("due:$id").putExtra("id", id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun cancel(id: String) = context.getSystemService(AlarmManager::class.java).cancel(pending(id))

    fun schedule(entry: RecordingEntry) {
        put(entry)
        if (entry.kind == "bookmark") return
        val alarms = context.getSystemService(AlarmManager::class.java)
        // A start already in the past is moved to 500 ms from now; for example, a start an hour
        // ago fires about half a second after the call.
        val trigger = maxOf(entry.start, System.currentTimeMillis() + 500)
        // On API 31 and later without exact-alarm permission, an inexact alarm is set instead,
        // which may fire later than the start time.
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending(entry.id))
        } else {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending(entry.id))
        }
    }

    fun restoreSchedules() {
        // Entries whose end has passed are saved as Missed, and each schedule or put call rewrites
        // the whole file.
        all().filter { it.state == "Scheduled" && it.kind != "bookmark" }.forEach { entry ->
            if (entry.end > System.currentTimeMillis()) schedule(entry) else put(entry.copy(state = "Missed"))
        }
    }

    companion object {
        // Shared by every store instance so all writers of the same file are serialized.
        private val lock = Any()
    }
}
