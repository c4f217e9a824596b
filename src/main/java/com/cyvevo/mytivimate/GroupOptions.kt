/*
 * Keeps per-group organization settings in SharedPreferences under keys from setting(), which
 * Base64-encodes the group so any group string fits in a key. Custom groups are stored as one JSON
 * array under "organization_custom". custom() decodes that array and caches it against the raw
 * string, while create, remove and member rewrite the whole array through save(). Per-group
 * ordering, added members and exclusions are JSON lists or string sets read and written through
 * order/setOrder and exclude, and name() picks a display label through a fixed chain of sources.
 */
package com.cyvevo.mytivimate

import android.content.SharedPreferences
import android.util.Base64

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Per-group organization settings and custom groups stored in shared preferences. */
class GroupOptions(
    val prefs: SharedPreferences,
    private val providers: () -> List<Playlist> = { emptyList() },
) {
    // members holds channel ids, and create always gives id a "custom:" prefix.
    data class Custom(val id: String, val name: String, val source: String, val members: Set<String>)

    // Decode lazily and reuse until the stored JSON changes.
    private var cachedRaw: String? = null
    private var cached: List<Custom> = emptyList()

    // Scans every stored preference, so the cost grows with the number of saved settings. An
    // added-members list stored as "[]" counts as empty.
    fun hasMembershipOverrides(): Boolean {
        for ((key, value) in prefs.all) {
            if (!key.startsWith("organization_")) continue
            if (key.endsWith("_excluded") && value is Set<*> && value.isNotEmpty()) return true
            if (key.endsWith("_added_members") && value is String && value != "[]" && value.isNotBlank()) return true
        }
        return false
    }

    // Joins playlist and group with the unit separator, which name() splits on when falling back
    // to the plain group text.
    fun key(c: Channel) = "${c.playlist}\u001f${c.group}"

    fun setting(group: String, option: String) =
        "organization_${Base64.encodeToString(group.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)}_$option"

    // Synchronized so cachedRaw and cached are checked and replaced together. Malformed JSON
    // yields an empty list, and that empty result stays cached until the stored string changes.
    @Synchronized
    fun custom(): List<Custom> {
        val raw = prefs.getString("organization_custom", "[]")
        if (raw == cachedRaw) return cached
        cached = runCatching {
            JSONArray(raw).let { array -> List(array.length()) { i ->
                val item = array.getJSONObject(i); val members = item.getJSONArray("members")
                Custom(item.getString("id"), item.getString("name"), item.optString("source"),
                    List(members.length()) { members.getString(it) }.toSet())
            } }
        }.getOrDefault(emptyList())
        cachedRaw = raw
        return cached
    }

    private fun save(groups: List<Custom>) = prefs.edit().putString("organization_custom", JSONArray().apply { groups.forEach {
        put(JSONObject().put("id", it.id).put("name", it.name).put("source", it.source)
            .put("members", JSONArray(it.members.toList()))) } }.toString()).apply()

    // The "custom:" prefix is what remove and addChannel check to recognise custom groups.
    fun create(name: String, source: String): String { require(name.isNotBlank()); val id = "custom:${UUID.randomUUID()}"
        save(custom() + Custom(id, name.trim(), source, emptySet())); return id }

    fun remove(id: String) { require(id.startsWith("custom:")); save(custom().filterNot { it.id == id }) }

    // An unknown group id leaves every entry unchanged, but the array is still rewritten.
    fun member(group: String, id: String, selected: Boolean) = save(custom().map { g -> if (g.id == group) {
        g.copy(members = if (selected) g.members + id else g.members - id) } else g })

    // Other groups record the channel in added_members, kept once by distinct, and lose any
    // exclusion of it so the addition shows.
    fun addChannel(group: String, c: Channel) {
        if (group.startsWith("custom:")) { member(group, c.id, true); return }
        setOrder(group, "added_members", (order(group, "added_members") + c.id).distinct())
        exclude(group, c.id, false)
    }

    fun excluded(group: String) = prefs.getStringSet(setting(group, "excluded"), null).orEmpty()

    // Copies before editing because the set returned by getStringSet must not be modified in
    // place.
    fun exclude(group: String, id: String, value: Boolean) = prefs.edit().putStringSet(setting(group, "excluded"),
        excluded(group).toMutableSet().apply { if (value) add(id) else remove(id) }).apply()

    fun name(group: String): String {
        if (group.startsWith("builtin:providers/")) return providers().firstOrNull { it.id == group.substringAfter("builtin:providers/") }?.name ?: "Provider"
        return KidsStarter.names[group] ?: GuideSportsGroups.label(group)
            ?: if (group == "parent:24-7") "24/7" else prefs.getString(setting(group, "name"), null)
                ?: custom().firstOrNull { it.id == group }?.name
                ?: group.substringAfter('\u001f')
    }

    fun flag(group: String, option: String) = prefs.getBoolean(setting(group, option), false)

    fun setFlag(group: String, option: String, value: Boolean) =
        prefs.edit().putBoolean(setting(group, option), value).apply()

    fun number(group: String, option: String, default: Int = 0) = prefs.getInt(setting(group, option), default)

    // A missing or unreadable list comes back empty.
    fun order(group: String, option: String) = runCatching {
        JSONArray(prefs.getString(setting(group, option), "[]")).let { array -> List(array.length()) { array.getString(it) } } }.getOrDefault(emptyList())

    fun setOrder(group: String, option: String, ids: List<String>) =
        prefs.edit().putString(setting(group, option), JSONArray(ids).toString()).apply()

    // sortedBy is stable, so unlisted items keep their relative order at the end. For example, ids
    // [b,a] with items a,c,b gives b,a,c.
    fun <T> ordered(items: List<T>, ids: List<String>, key: (T) -> String): List<T> {
        if (ids.isEmpty()) return items; val rank = ids.withIndex().associate { it.value to it.index }
        return items.sortedBy { rank[key(it)] ?: Int.MAX_VALUE }
    }

    // A channel is blocked by its own playlist/group key or by belonging to any blocked custom
    // group.
    fun blocked(c: Channel, blocked: Set<String>): Boolean = key(c) in blocked ||
        custom().any { it.id in blocked && c.id in it.members }
}
