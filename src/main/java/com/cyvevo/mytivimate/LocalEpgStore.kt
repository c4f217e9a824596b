/*
 * Holds the programme guide in one SQLite file. replace rebuilds the whole guide and programmes
 * reads it one channel at a time. Reads go through a lazily opened read-only handle and an LRU
 * cache of up to 128 channel lists. replace builds a temporary database first, then under the lock
 * closes the reader, empties the cache and moves the new file over the old one, so readers see
 * either the old guide or the new one.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.LruCache
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class LocalEpgStore(context: Context) {
    private val file = File(context.filesDir, "us-locals-guide.db")
    private var reader: SQLiteDatabase? = null
    private val cache = object : LruCache<String, List<Programme>>(128) {}
    @Synchronized fun exists() = file.exists()
    @Synchronized fun clear() { reader?.close(); reader = null; cache.evictAll(); file.delete() }
    /**
     * parse is handed a sink that inserts each Programme inside one transaction. If nothing was
     * inserted, require throws before the move, so the previous file stays in place.
     */
    fun replace(parse: ((Programme) -> Unit) -> Unit) {
        val temporary = File("$file.tmp"); temporary.delete(); var count = 0
        try {
            SQLiteDatabase.openOrCreateDatabase(temporary, null).use { db ->
                db.execSQL("CREATE TABLE programme(channel TEXT NOT NULL,title TEXT NOT NULL,start INTEGER NOT NULL,stop INTEGER NOT NULL,description TEXT NOT NULL)")
                db.beginTransaction()
                try { db.compileStatement("INSERT INTO programme VALUES(?,?,?,?,?)").use { statement -> parse { it.run { statement.clearBindings(); statement.bindString(1,channel); statement.bindString(2,title); statement.bindLong(3,start); statement.bindLong(4,end); statement.bindString(5,description); statement.executeInsert(); count++ } } }
                    require(count > 0) { "No usable US Locals listings; previous guide retained" }
                    db.execSQL("CREATE INDEX channel_start ON programme(channel,start)")
                    db.setTransactionSuccessful() } finally { db.endTransaction() }
            }
            // The temporary file and its journal are deleted whether or not the build succeeded.
            synchronized(this) { reader?.close(); reader = null; cache.evictAll(); Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        } finally { temporary.delete(); File("$temporary-journal").delete() }
    }
    @Synchronized fun programmes(id: String): List<Programme> {
        cache[id]?.let { return it }
        if (!file.exists()) return emptyList()
        // The handle is reused until clear or replace closes it.
        val db = reader ?: SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).also { reader = it }
        // Rows come back ordered by start, and repeats are removed with distinct before caching.
        return ArrayList<Programme>().also { db.rawQuery("SELECT title,start,stop,description FROM programme WHERE channel=? ORDER BY start", arrayOf(id)).use { c -> while (c.moveToNext()) it += Programme(id, c.getString(0), c.getLong(1), c.getLong(2), c.getString(3)) } }
            .distinct().also { cache.put(id, it) }
    }
}
