/*
 * Keeps a YouTube feed in a local SQLite database: videos, named lists with ordered membership,
 * per-profile watch progress and a queue of links waiting to be imported. Links go in through
 * enqueue as pending rows; imports and importStatus track their progress; fetched videos are
 * written by save; entries joins videos with progress for display. The excluded table remembers
 * videos a user took out of a list, so that later non-explicit saves do not add them back. Every
 * public method is @Synchronized on the store, so calls on one instance run one at a time.
 */
package com.cyvevo.mytivimate.youtube

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * When reviewNew is true, newly inserted videos get approved=0 and stay out of entries unless
 * includeUnapproved is set; existing rows keep their approval.
 */
class YouTubeStore(
    context: Context,
    name: String = "youtube-feed-v1.db",
    private val reviewNew: Boolean = false
) : SQLiteOpenHelper(context, name, null, 2) {
    init {
        // Write-ahead logging lets SQLite serve reads while a write transaction is open.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Rows are never deleted here: hidden=1 is a soft removal, and approved defaults to 1 so
        // rows without an explicit value are visible.
        db.execSQL("CREATE TABLE videos(id TEXT PRIMARY KEY,title TEXT NOT NULL,channel TEXT NOT NULL,duration INTEGER NOT NULL,available INTEGER NOT NULL,added INTEGER NOT NULL,hidden INTEGER NOT NULL DEFAULT 0,approved INTEGER NOT NULL DEFAULT 1)")
        db.execSQL("CREATE TABLE lists(id TEXT PRIMARY KEY,name TEXT NOT NULL,playlist TEXT NOT NULL,synced INTEGER NOT NULL DEFAULT 0,error TEXT NOT NULL DEFAULT '')")
        // The composite key allows a video at most once per list; ordinal sets its position within
        // that list.
        db.execSQL("CREATE TABLE members(list_id TEXT NOT NULL,video_id TEXT NOT NULL,ordinal INTEGER NOT NULL,PRIMARY KEY(list_id,video_id))")
        db.execSQL("CREATE TABLE excluded(list_id TEXT NOT NULL,video_id TEXT NOT NULL,PRIMARY KEY(list_id,video_id))")
        db.execSQL("CREATE TABLE progress(profile TEXT NOT NULL,video_id TEXT NOT NULL,position INTEGER NOT NULL,duration INTEGER NOT NULL,state TEXT NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(profile,video_id))")
        db.execSQL("CREATE TABLE imports(id TEXT PRIMARY KEY,url TEXT NOT NULL,list_name TEXT NOT NULL,playlist INTEGER NOT NULL,status TEXT NOT NULL,error TEXT NOT NULL DEFAULT '',attempted INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        // A version-1 database gains the approved column with default 1, so videos stored before
        // the upgrade remain visible.
        if (old < 2) db.execSQL("ALTER TABLE videos ADD COLUMN approved INTEGER NOT NULL DEFAULT 1")
    }

    /**
     * Only String, Long, Int and Boolean are stored, with Boolean as 1 or 0; null or any other
     * type is silently left out of the row.
     */
    private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
        pairs.forEach { (key, value) ->
            when(value){is String->put(key,value);is Long->put(key,value);is Int->put(key,value);is Boolean->put(key,if(value)1 else 0)}
        }
    }

    @Synchronized fun entries(profile: String="adult", list: String?=null, includeUnapproved: Boolean=false): List<FeedEntry> {
        val approvedFilter=if(includeUnapproved)"" else " AND v.approved=1"
        // Without a list, all visible videos show newest first with id as tie-breaker; with a
        // list, only its members show in ordinal order, then by added.
        val source=if(list==null)"WHERE v.hidden=0$approvedFilter ORDER BY v.added DESC,v.id"
            else "JOIN members m ON m.video_id=v.id WHERE v.hidden=0$approvedFilter AND m.list_id=? ORDER BY m.ordinal,v.added"
        // The LEFT JOIN supplies defaults when a profile has no progress row: position 0, the
        // video's own duration, UNWATCHED and updated 0. The profile placeholder comes before the
        // list placeholder, matching the argument order below.
        val query = "SELECT v.id,v.title,v.channel,v.duration,v.available,v.added," +
            "COALESCE(p.position,0),COALESCE(p.duration,v.duration)," +
            "COALESCE(p.state,'UNWATCHED'),COALESCE(p.updated,0),v.approved FROM videos v " +
            "LEFT JOIN progress p ON p.video_id=v.id AND p.profile=? $source"
        readableDatabase.rawQuery(query, if(list==null)arrayOf(profile) else arrayOf(profile,list)).use { cursor ->
            val values = mutableListOf<FeedEntry>()
            // WatchState.valueOf throws IllegalArgumentException if a stored state string is not
            // an enum name.
            while (cursor.moveToNext()) values += FeedEntry(
                FeedVideo(
                    cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.getInt(4) != 0
                ),
                YouTubeProgress(
                    cursor.getLong(6), cursor.getLong(7),
                    WatchState.valueOf(cursor.getString(8))
                ),
                cursor.getLong(5), cursor.getLong(9), cursor.getInt(10) != 0
            )
            return values
        }
    }

    /**
     * Loads every entry and filters in memory; returns null for unknown ids, hidden videos, or
     * unapproved ones unless includeUnapproved is true.
     */
    @Synchronized fun entry(id: String, profile: String="adult", includeUnapproved: Boolean=false)=entries(profile,null,includeUnapproved).find{it.video.id==id}
    @Synchronized fun lists(): List<FeedList> = readableDatabase.rawQuery(
        "SELECT id,name,playlist,synced,error FROM lists ORDER BY name COLLATE NOCASE",null
    ).use{
        buildList{while(it.moveToNext())add(FeedList(it.getString(0),it.getString(1),it.getString(2),it.getLong(3),it.getString(4)))}
    }

    @Synchronized fun ensureList(name: String, playlist: String=""): String {
        // The name is trimmed and capped at 80 characters; a blank name becomes "My list" or, for
        // a playlist, "YouTube playlist".
        val clean=name.trim().take(80).ifBlank{if(playlist.isEmpty())"My list" else "YouTube playlist"}
        // Playlist lists match only by playlist id; plain lists match by name ignoring case, so
        // asking for "music" reuses an existing "Music".
        lists().find{found -> if(playlist.isNotEmpty())found.playlist==playlist else found.playlist.isEmpty()&&found.name.equals(clean,true)}?.let{return it.id}
        // Playlist lists get the stable id "playlist:<id>"; plain lists get a random UUID.
        return (if(playlist.isEmpty())UUID.randomUUID().toString()else"playlist:$playlist").also{id->
            writableDatabase.insertOrThrow("lists",null,values("id" to id,"name" to clean,"playlist" to playlist))
        }
    }

    @Synchronized fun save(items: List<FeedVideo>, list: String?=null, explicit: Boolean=false, start: Long=0) {
        writableDatabase.run {
            beginTransaction()
            try {
                items.forEachIndexed {index,video->
                    require(YouTubeLink.validVideo(video.id))
                    val fields=values("title" to video.title.take(500),"channel" to video.channel.take(200),"duration" to video.duration.coerceAtLeast(0),"available" to video.available)
                    // CONFLICT_IGNORE returns -1 when the id already exists, so an existing video
                    // gets fresh metadata but keeps its original added time and approval.
                    val new=insertWithOnConflict("videos",null,ContentValues(fields).apply{put("id",video.id);put("added",System.currentTimeMillis());put("approved",if(!reviewNew)1 else 0)},SQLiteDatabase.CONFLICT_IGNORE)!=-1L
                    if(!new)update("videos",fields,"id=?",arrayOf(video.id))
                    // An explicit save also brings back a video that remove had hidden.
                    if(explicit)update("videos",values("hidden" to 0),"id=?",arrayOf(video.id))
                    if(list!=null){
                        // A video removed from this list is only added back when saved explicitly
                        val excluded=rawQuery("SELECT 1 FROM excluded WHERE list_id=? AND video_id=?",arrayOf(list,video.id)).use{it.moveToFirst()}
                        if(explicit)delete("excluded","list_id=? AND video_id=?",arrayOf(list,video.id))
                        // The ordinal is the item's index in this batch; CONFLICT_REPLACE
                        // overwrites an older position.
                        if(explicit||!excluded)insertWithOnConflict("members",null,values("list_id" to list,"video_id" to video.id,"ordinal" to index),SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    // A start position is recorded only for newly inserted videos, and only under
                    // the default "adult" profile.
                    if(new&&start>0)putProgress(video.id,YouTubeProgress(start,video.duration,WatchState.UNWATCHED))
                }
                setTransactionSuccessful()
            } finally {endTransaction()}
        }
    }

    @Synchronized fun putProgress(id: String, value: YouTubeProgress, profile: String="adult") {
        writableDatabase.insertWithOnConflict("progress",null,values("profile" to profile,"video_id" to id,"position" to value.position,"duration" to value.duration,"state" to value.state.name,"updated" to System.currentTimeMillis()),SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Ordinal 100_000 places a moved video after items saved with smaller indexes; CONFLICT_IGNORE
     * keeps the old position if it is already a member. Taking it out of the source list records
     * an exclusion so a later save of that list does not restore it.
     */
    @Synchronized fun move(id: String, target: String, from: String?=null) {
        writableDatabase.run {beginTransaction();try{
            delete("excluded","list_id=? AND video_id=?",arrayOf(target,id))
            insertWithOnConflict("members",null,values("list_id" to target,"video_id" to id,"ordinal" to 100_000),SQLiteDatabase.CONFLICT_IGNORE)
            if(from!=null&&from!=target){
                delete("members","list_id=? AND video_id=?",arrayOf(from,id))
                insertWithOnConflict("excluded",null,values("list_id" to from,"video_id" to id),SQLiteDatabase.CONFLICT_IGNORE)
            }
            setTransactionSuccessful()
        }finally{endTransaction()}}
    }

    /**
     * Soft removal: list memberships and progress rows stay, and an explicit save unhides the
     * video; .let{} drops the row count so the method returns Unit.
     */
    @Synchronized fun remove(id: String) = writableDatabase.update("videos",values("hidden" to 1),"id=?",arrayOf(id)).let{}
    @Synchronized fun approve(id: String, allowed: Boolean) = writableDatabase.update("videos",values("approved" to allowed),"id=?",arrayOf(id)).let{}

    @Synchronized fun renameList(id: String, name: String) {
        require(name.isNotBlank())
        writableDatabase.update("lists",values("name" to name.trim().take(80)),"id=?",arrayOf(id)).let{}
    }

    /**
     * The exclusion stops non-explicit saves from putting the video back into this list.
     */
    @Synchronized fun removeFromList(id: String, list: String) {
        writableDatabase.run{beginTransaction();try{
            delete("members","list_id=? AND video_id=?",arrayOf(list,id))
            insertWithOnConflict("excluded",null,values("list_id" to list,"video_id" to id),SQLiteDatabase.CONFLICT_IGNORE)
            setTransactionSuccessful()
        }finally{endTransaction()}}
    }

    @Synchronized fun deleteList(id: String) {
        writableDatabase.run{beginTransaction();try{
            // Only list bookkeeping is deleted; the videos themselves stay in the feed.
            listOf("members","excluded").forEach{table->delete(table,"list_id=?",arrayOf(id))}
            delete("lists","id=?",arrayOf(id))
            setTransactionSuccessful()
        }finally{endTransaction()}}
    }

    @Synchronized fun playlistStatus(id: String, title: String?=null, error: String="") {
        // An empty error marks a successful sync and stamps synced; an error keeps the last synced
        // time. A non-blank title renames the list.
        writableDatabase.update("lists",values("error" to error.take(200)).apply{if(error.isEmpty())put("synced",System.currentTimeMillis());if(!title.isNullOrBlank())put("name",title.take(80))},"id=?",arrayOf(id))
    }

    @Synchronized fun enqueue(id: String=UUID.randomUUID().toString(), url: String, list: String="", playlist: Boolean=false): String {
        val parsed=YouTubeLink.parse(url)
        val normalized=parsed.canonical(playlist)
        // The row is a playlist import if requested or if the link has no video id.
        // CONFLICT_IGNORE keeps an existing row with the same id, and the id is returned either
        // way.
        writableDatabase.insertWithOnConflict("imports",null,values("id" to id,"url" to normalized,"list_name" to list.take(80),"playlist" to (playlist||parsed.videoId==null),"status" to "pending"),SQLiteDatabase.CONFLICT_IGNORE)
        return id
    }

    /**
     * Rows come in rowid (insertion) order; finished rows are skipped, while errored ones are
     * still listed.
     */
    @Synchronized fun imports(): List<FeedImport> = readableDatabase.rawQuery(
        "SELECT id,url,list_name,playlist,status,error,attempted FROM imports WHERE status!='done' ORDER BY rowid",null
    ).use{buildList{while(it.moveToNext())add(FeedImport(it.getString(0),it.getString(1),it.getString(2),it.getInt(3)!=0,it.getString(4),it.getString(5),it.getLong(6)))}}

    @Synchronized fun importStatus(id: String, state: String, error: String="") {
        // Every status change stamps attempted with the current time.
        writableDatabase.update("imports",values("status" to state,"error" to error.take(200),"attempted" to System.currentTimeMillis()),"id=?",arrayOf(id))
    }

    /**
     * Puts every failed import back in the queue with attempted cleared.
     */
    @Synchronized fun retry() = writableDatabase.execSQL("UPDATE imports SET status='pending',attempted=0,error='' WHERE status='error'")
}
