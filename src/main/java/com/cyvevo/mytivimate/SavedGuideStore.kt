/*
 * Keeps a programme guide in a read-only SQLite file and serves per-channel programme lists from
 * it through in-memory LRU caches. The replace method builds a complete new database in a
 * temporary file, moves it over the store file and reopens it. The open method keeps the
 * connection only when the stored signature matches. Each lookup first checks its cache without
 * locking, then takes the object's lock, checks again and queries. Because close empties both
 * caches, a reopen or replace never serves rows from an earlier file.
 */
package com.cyvevo.mytivimate

import android.database.sqlite.SQLiteDatabase
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.IdentityHashMap

internal class SavedGuideStore(private val file: File) {
    private var reader: SQLiteDatabase? = null
    /**
     * Keys begin with the lookup kind, so the same id used by source, merged and resolved lookups
     * gets separate entries; at most 192 lists are kept.
     */
    private val cache = LruCache<List<String>, List<Programme>>(192)
    private val localIds = LruCache<String, String>(4096)

    @Synchronized
    fun open(signature: String): Boolean {
        // Closing first drops the old connection and caches; if opening then fails, reader stays
        // null and every lookup returns empty or null.
        close()
        if (!file.isFile) return false
        return try {
            reader = SQLiteDatabase.openDatabase(
                file.path, null, SQLiteDatabase.OPEN_READONLY
            )
            val matched = reader?.rawQuery("SELECT signature FROM metadata", null)?.use {
                // Only the first metadata row is compared; an empty table counts as a mismatch.
                it.moveToFirst() && it.getString(0) == signature
            } ?: false
            if (!matched) close()
            matched
        } catch (_: Exception) {
            close()
            false
        }
    }

    @Synchronized
    fun close() {
        reader?.close()
        reader = null
        cache.evictAll()
        localIds.evictAll()
    }

    @Synchronized
    fun clear() {
        close()
        // The connection is closed before the file is deleted.
        file.delete()
    }

    @Synchronized
    fun isCurrent(signature: String, day: Long): Boolean {
        val db = reader ?: return false
        return try {
            db.rawQuery("SELECT signature,day FROM metadata", null).use {
                // Both the signature and the day must equal the stored values, so a store for
                // another day is not current.
                it.moveToFirst() && it.getString(0) == signature && it.getLong(1) == day
            }
        } catch (_: Exception) {
            false
        }
    }

    fun source(source: String, id: String) = rows(
        listOf("source", source, id),
        "SELECT channel,title,start,stop,description FROM programme WHERE source=? AND channel=? ORDER BY start",
        arrayOf(source, id)
    )

    /**
     * The merged table has one row per guide id, so this returns the programmes of the single
     * source recorded for that guide.
     */
    fun merged(id: String) = rows(
        listOf("merged", id),
        "SELECT p.channel,p.title,p.start,p.stop,p.description " +
            "FROM merged m JOIN programme p ON p.source=m.source AND p.channel=m.guide " +
            "WHERE m.guide=? ORDER BY p.start",
        arrayOf(id)
    )

    fun resolved(channel: String) = rows(
        listOf("resolved", channel),
        "SELECT p.channel,p.title,p.start,p.stop,p.description " +
            "FROM resolved r JOIN programme p ON p.source=r.source AND p.channel=r.guide " +
            "WHERE r.channel=? ORDER BY p.start",
        arrayOf(channel)
    )

    fun localId(channel: String): String? {
        // An empty cached value records that the channel has no local guide id.
        localIds[channel]?.let { return it.ifEmpty { null } }
        // The second check under the lock avoids a repeat query when another thread filled the
        // entry meanwhile.
        synchronized(this) {
            localIds[channel]?.let { return it.ifEmpty { null } }
            val db = reader ?: return null
            val value = try {
                db.rawQuery("SELECT guide FROM locals WHERE channel=?", arrayOf(channel)).use {
                    if (it.moveToFirst()) it.getString(0) else ""
                }
            } catch (_: Exception) {
                // A failed query is not cached, so a later call queries again.
                return null
            }
            localIds.put(channel, value)
            return value.ifEmpty { null }
        }
    }

    private fun rows(key: List<String>, sql: String, args: Array<String>): List<Programme> {
        // The lock-free read relies on LruCache's own synchronization; a miss falls through to the
        // locked path.
        cache[key]?.let { return it }
        synchronized(this) {
            cache[key]?.let { return it }
            // Results for a closed store and for failed queries are not cached, so they are
            // retried after open succeeds.
            val db = reader ?: return emptyList()
            val rows = try {
                db.rawQuery(sql, args).use { cursor ->
                    ArrayList<Programme>().apply {
                        while (cursor.moveToNext()) add(
                            Programme(
                                cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                                cursor.getLong(3), cursor.getString(4)
                            )
                        )
                    }
                }
            } catch (_: Exception) {
                return emptyList()
            }
            // The same list instance is handed to every caller for this key until it is evicted or
            // the store closes.
            cache.put(key, rows)
            return rows
        }
    }

    @Throws(IOException::class)
    fun replace(
        signature: String,
        day: Long,
        sources: Map<String, Map<String, List<Programme>>>,
        resolved: Map<String, List<Programme>>,
        locals: Map<String, String>
    ) {
        // Any temporary file left by an earlier failed run is removed before the new database is
        // created.
        val temp = File(file.path + ".tmp").apply { delete() }
        try {
            SQLiteDatabase.openOrCreateDatabase(temp, null).use { db ->
                db.execSQL("CREATE TABLE metadata(signature TEXT NOT NULL,day INTEGER NOT NULL)")
                db.execSQL(
                    "CREATE TABLE programme(source TEXT NOT NULL,channel TEXT NOT NULL," +
                        "title TEXT NOT NULL,start INTEGER NOT NULL,stop INTEGER NOT NULL," +
                        "description TEXT NOT NULL)"
                )
                db.execSQL(
                    "CREATE TABLE merged(guide TEXT PRIMARY KEY,source TEXT NOT NULL) WITHOUT ROWID"
                )
                db.execSQL(
                    "CREATE TABLE resolved(channel TEXT PRIMARY KEY,source TEXT NOT NULL," +
                        "guide TEXT NOT NULL) WITHOUT ROWID"
                )
                db.execSQL("CREATE TABLE locals(channel TEXT PRIMARY KEY,guide TEXT NOT NULL) WITHOUT ROWID")
                // All rows, the index and the metadata are written in one transaction, so a
                // failure leaves no half-filled tables.
                db.beginTransaction()
                try {
                    // Maps each programme list, by identity, to the source and guide it was stored under,
                    // so resolved channels can refer to it.
                    val owners = IdentityHashMap<List<Programme>, Pair<String, String>>()
                    db.compileStatement("INSERT INTO programme VALUES(?,?,?,?,?,?)").use { insert ->
                        db.compileStatement("INSERT OR IGNORE INTO merged VALUES(?,?)").use { merge ->
                            for ((sourceId, values) in sources) {
                                for ((guide, programmes) in values) {
                                    // Empty lists get neither an owner nor a merged row, so a
                                    // resolved entry pointing at an empty list fails below.
                                    if (programmes.isNotEmpty()) {
                                        owners[programmes] = sourceId to guide
                                        // INSERT OR IGNORE keeps the first source met for a guide
                                        // id; for example, guide "a" in sources s1 then s2 is
                                        // recorded under s1.
                                        merge.bindString(1, guide)
                                        merge.bindString(2, sourceId)
                                        merge.executeInsert()
                                    }
                                    for (programme in programmes) {
                                        insert.bindString(1, sourceId)
                                        // The programme's own channel is stored, and lookups match
                                        // it against the guide id, so only programmes whose
                                        // channel equals their guide key are found.
                                        insert.bindString(2, programme.channel)
                                        insert.bindString(3, programme.title)
                                        insert.bindLong(4, programme.start)
                                        insert.bindLong(5, programme.end)
                                        insert.bindString(6, programme.description)
                                        insert.executeInsert()
                                    }
                                }
                            }
                        }
                    }
                    db.compileStatement("INSERT INTO resolved VALUES(?,?,?)").use { statement ->
                        for ((channel, programmes) in resolved) {
                            // Matching is by identity: a resolved list equal to, but not the same
                            // instance as, a stored list throws here and the transaction rolls
                            // back.
                            val owner = requireNotNull(owners[programmes]) {
                                "Unresolved saved guide source"
                            }
                            statement.bindString(1, channel)
                            statement.bindString(2, owner.first)
                            statement.bindString(3, owner.second)
                            statement.executeInsert()
                        }
                    }
                    db.compileStatement("INSERT INTO locals VALUES(?,?)").use { statement ->
                        for ((channel, id) in locals) {
                            statement.bindString(1, channel)
                            statement.bindString(2, id)
                            statement.executeInsert()
                        }
                    }
                    // The index is built after the bulk inserts rather than being updated row by
                    // row.
                    db.execSQL(
                        "CREATE INDEX programme_source_channel_start ON programme(source,channel,start)"
                    )
                    // The metadata row is written last, so a database without it is never marked
                    // successful.
                    db.execSQL(
                        "INSERT INTO metadata VALUES(?,?)",
                        arrayOf<Any>(signature, day)
                    )
                    // Without this, endTransaction rolls back every insert.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            // Holding the lock keeps lookups from running against the old connection while the
            // file is swapped.
            synchronized(this) {
                Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
                // The result of open is not checked; if the signature somehow mismatched, the
                // store would stay closed.
                close()
                open(signature)
            }
        } finally {
            // After a successful move the temporary file is gone; after a failure this removes the
            // partial database and its rollback journal.
            temp.delete()
            File(temp.path + "-journal").delete()
        }
    }
}
