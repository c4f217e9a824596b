/*
 * Packs the app's repository, a fixed set of SharedPreferences stores plus one state store per
 * registered child profile, and the recording metadata into one JSON text, and rebuilds all of
 * them from that text. export tags every preference value with its type so that restore can write
 * it back with the matching typed setter. restore parses and checks every section before its first
 * write. It then restores the repository, the preference stores, the cleanup of dropped child
 * stores, the recording metadata and the schedules, in that order. Older "my_tivimate-1" text goes
 * straight to repo.restore.
 */
package com.cyvevo.mytivimate

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object AppBackup {
    /**
     * 16 * 1024 * 1024 = 16,777,216 characters, checked on both export and restore, so any text
     * export returns also passes this check on restore.
     */
    const val MAX_CHARS = 16 * 1024 * 1024
    /**
     * These stores are always present; the child state stores are added from the "children"
     * registry kept in user_profiles.
     */
    private val sections = listOf(
        "media_library", "parental", "user_profiles", "profile_access",
        "kids_state", "older_kids_state",
    )

    fun export(context: Context, repo: Repository): String {
        val root = JSONObject().put("format", "my_tivimate-2").put("repository", JSONObject(repo.export()))
        val prefs = JSONObject()
        // The current child registry decides which extra child state stores go into the backup.
        val ids = ProfileAppearance.childIds(context.getSharedPreferences("user_profiles", Context.MODE_PRIVATE).getString("children", "").orEmpty())
        for (name in sections + ids.map(ProfileAppearance::stateStore)) {
            val properties = JSONObject()
            for ((key, value) in context.getSharedPreferences(name, Context.MODE_PRIVATE).all) {
                // A stored value of any other type makes the whole export fail instead of dropping
                // the key.
                val type = when (value) {
                    is String -> "string"
                    is Boolean -> "boolean"
                    is Int -> "int"
                    is Long -> "long"
                    is Float -> "float"
                    is Set<*> -> "set"
                    else -> error("Unsupported preference")
                }
                // Each key becomes {"type": ..., "value": ...}, and sets are written as JSON
                // arrays because JSON has no set type.
                properties.put(key, JSONObject().put("type", type).put("value", if (value is Set<*>) JSONArray(value.toList()) else value))
            }
            prefs.put(name, properties)
        }
        val text = root.put("preferences", prefs)
            .put("recordings", JSONArray(RecordingStore(context).all().map { it.json() })).toString(2)
        // The limit applies to the indented text produced by toString(2).
        require(text.length <= MAX_CHARS) { "Backup is too large" }
        return text
    }

    fun restore(context: Context, repo: Repository, text: String) {
        require(text.length <= MAX_CHARS) { "Backup is too large" }
        val root = JSONObject(text)
        // A version 1 backup carries only repository data, so no preference or recording checks
        // run for it.
        if (root.optString("format") == "my_tivimate-1") return repo.restore(text)
        require(root.optString("format") == "my_tivimate-2") { "Unsupported backup format" }

        val store = RecordingStore(context)
        // Restoring while something is recording is refused because the recording metadata is
        // replaced wholesale below.
        require(store.all().none { it.state == "Recording" }) { "Stop active recordings before restoring a backup." }
        val prefs = root.getJSONObject("preferences")
        val children = prefs.optJSONObject("user_profiles")?.optJSONObject("children")
        // A missing registry is treated as an empty string, which yields no child ids.
        val childrenValue = children?.get("value") ?: ""
        require(ProfileAppearance.validPreference("children", childrenValue) &&
            (children == null || children.getString("type") == "string")) { "Invalid child profile registry" }
        val ids = ProfileAppearance.childIds(childrenValue as String)
        // Only the state stores of the children named in the backup's registry may appear in it.
        val childStates = ids.map(ProfileAppearance::stateStore)
        // Any section name outside the fixed list and the registered child stores makes the
        // restore fail.
        require(prefs.keys().asSequence().all { it in sections || it in childStates }) { "Unregistered profile state" }
        require(childStates.all { prefs.optJSONObject(it) != null }) { "Missing child profile state" }
        // media_library and parental must be present because getJSONObject throws when they are
        // absent. Other sections default to empty, which after clear() below leaves that store
        // empty.
        val settings = (sections + childStates).associateWith { name ->
            val properties = if (name in listOf("media_library", "parental")) prefs.getJSONObject(name)
            else prefs.optJSONObject(name) ?: JSONObject()
            properties.keys().asSequence().associateWith { key ->
                require(key.length <= 512)
                val item = properties.getJSONObject(key)
                val value = item.get("value")
                // "long" and "float" accept any JSON number, and "float" also rejects NaN and
                // infinity. For example, a value of 5 typed "long" becomes 5L.
                when (item.getString("type")) {
                    "string" -> { require(value is String); value }
                    "boolean" -> { require(value is Boolean); value }
                    "int" -> { require(value is Int); value }
                    "long" -> { require(value is Number); value.toLong() }
                    "float" -> { require(value is Number && abs(value.toDouble()).isFinite()); value.toFloat() }
                    "set" -> { require(value is JSONArray); value.let { array -> (0 until array.length()).map { require(array[it] is String); array.getString(it) }.toSet() } }
                    else -> error("Invalid preference type")
                }
            }
        }
        // The second pass checks each typed value against the per-store rules in isValidSetting.
        for ((name, values) in settings) {
            for ((key, value) in values) {
                require(isValidSetting(name, key, value, childStates)) { "Invalid $name setting" }
            }
        }
        require(ProfileAppearance.validRegistry(settings.getValue("user_profiles"))) { "Invalid profile references" }
        // When profiles are enabled, profile_access must also be enabled and hold a non-blank salt
        // and hash. Otherwise the restored profiles would have no Admin PIN.
        require(settings.getValue("user_profiles")["enabled"] != true ||
            (settings.getValue("profile_access")["enabled"] == true &&
                !(settings.getValue("profile_access")["salt"] as? String).orEmpty().isBlank() &&
                !(settings.getValue("profile_access")["hash"] as? String).orEmpty().isBlank())) { "Profile backup is missing its Admin PIN" }

        // The local id to mediaUri map is read before any data is overwritten.
        val existingUris = store.all().associate { it.id to it.mediaUri }
        val entries = root.getJSONArray("recordings").let { array ->
            (0 until array.length()).map { index ->
                val entry = RecordingEntry.from(array.getJSONObject(index))
                // Ids may contain only letters, digits and hyphens, and an end earlier than its
                // start is rejected.
                require(Regex("[a-zA-Z0-9-]+").matches(entry.id) && entry.kind in setOf("recording", "bookmark", "reminder") && entry.end >= entry.start)
                require(entry.url.startsWith("http://") || entry.url.startsWith("https://"))
                require(entry.state != "Recording") { "Backup contains an active recording. Make a new backup after recording stops." }
                // A media file is only kept when the local recording with that id points at the same file.
                entry.copy(mediaUri = if (existingUris[entry.id] == entry.mediaUri) entry.mediaUri else "")
            }
        }
        // These stores are read before the registry is overwritten, so the stores of children the
        // backup no longer lists can be cleared afterwards.
        val previousChildStates = ProfileAppearance.childIds(
            context.getSharedPreferences("user_profiles", Context.MODE_PRIVATE).getString("children", "").orEmpty())
            .map(ProfileAppearance::stateStore)
        // Every check above has already passed when this first write runs.
        repo.restore(root.getJSONObject("repository").toString())
        for ((name, values) in settings) {
            // clear() removes keys absent from the backup, so each store ends up holding only the
            // backed-up keys.
            val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
            for ((key, value) in values) when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
                is Set<*> -> @Suppress("UNCHECKED_CAST") editor.putStringSet(key, value as Set<String>)
            }
            // commit() writes synchronously, and a false result aborts the restore.
            check(editor.commit()) { "Could not restore preferences" }
        }
        // Clear state stores of child profiles that no longer exist after the restore.
        for (name in previousChildStates - childStates.toSet()) {
            check(context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit())
        }
        // The metadata is replaced first, and schedules are then restored from the new entries.
        store.replaceMetadata(entries)
        store.restoreSchedules()
    }

    /**
     * Returns false for any key not listed, so restore rejects unknown keys in every store.
     */
    private fun isValidSetting(store: String, key: String, value: Any?, childStates: List<String>): Boolean =
        when (store) {
            "media_library" -> when {
                key == "saved" -> value is Set<*>
                // Playback positions must be non-negative longs.
                key.startsWith("position_") -> value is Long && value >= 0L
                // The history and the per-item and per-episode entries are stored as plain
                // strings.
                key == "history" || key.startsWith("item_") || key.startsWith("episode_") -> value is String
                else -> false
            }
            "user_profiles" -> when (key) {
                "enabled", "starter_initialized", "starter_older_initialized" -> value is Boolean
                "start" -> value in setOf("picker", "kids", "older_kids", "custom")
                "approved_older", "approved" -> value != null && ProfileAppearance.validApprovals(value)
                else -> value != null && ProfileAppearance.validPreference(key, value)
            }
            "kids_state", "older_kids_state" -> when (key) {
                "last_group", "last_guide_channel", "recent", "search_recent" -> value is String
                "favorites" -> value is Set<*>
                "startup_group" -> value is Int && value in 0..2
                "channel_viewing_days" -> value is String && ChildViewingActivity.validSavedHistory(value)
                else -> false
            }
            in childStates -> when (key) {
                "last_group", "last_guide_channel", "recent", "search_recent" -> value is String
                "favorites" -> value is Set<*>
                "startup_group" -> value is Int && value in 0..2
                "channel_viewing_days" -> value is String && ChildViewingActivity.validSavedHistory(value)
                else -> false
            }
            // parental and profile_access share these keys; the recovery ones belong to profile_access only.
            else -> when (key) {
                "enabled", "channels_only", "playlists", "group_options", "epg", "settings", "channel_options" -> value is Boolean
                "blocked_groups", "blocked" -> value is Set<*>
                "salt", "hash" -> value is String
                "pin_length" -> value is Int && value in 4..8
                "input_method" -> value is Int && value in 0..1
                "timeout" -> value is Int && value in setOf(0, 1, 5, 15, 30, 60)
                "recovery_hash" -> store == "profile_access" && value is String && Regex("[a-f0-9]{64}").matches(value)
                "recovery_failures" -> store == "profile_access" && value is Int && value in 0..4
                "recovery_blocked_until" -> store == "profile_access" && value is Long && value >= 0L
                else -> false
            }
        }
}
