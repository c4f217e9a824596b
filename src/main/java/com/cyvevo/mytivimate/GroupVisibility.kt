/*
 * Keeps, per playlist source and content kind, which groups are hidden, which group names have
 * been seen, and whether new groups stay visible or get sorted, all in SharedPreferences. Keys are
 * built from a URL-safe Base64 of the source. hidden is the step that reconciles state: it merges
 * incoming names into the known set, hides unseen names when new groups are not allowed, and saves
 * both sets. set, all and visible call it first, while shown and snapshot only read, for the "tv"
 * kind.
 */
package com.cyvevo.mytivimate

import android.content.SharedPreferences
import android.util.Base64
import kotlin.text.Charsets

class GroupVisibility(private val prefs: SharedPreferences) {
    /**
     * Base64 keeps arbitrary source text from clashing with the underscore separators; source "a"
     * with kind "tv" gives "groups_YQ==_tv".
     */
    private fun key(source: String, kind: String): String {
        val raw = source.toByteArray(Charsets.UTF_8)
        return "groups_" + Base64.encodeToString(raw, Base64.URL_SAFE or Base64.NO_WRAP) + "_$kind"
    }

    fun showNew(source: String, kind: String): Boolean =
        prefs.getBoolean("${key(source, kind)}_new", true)

    /**
     * The default is on only for "tv", and there it follows the global "sort_groups" flag, which
     * itself defaults to true.
     */
    fun sorted(source: String, kind: String): Boolean =
        prefs.getBoolean("${key(source, kind)}_sort", kind == "tv" && prefs.getBoolean("sort_groups", true))

    fun sort(source: String, kind: String, value: Boolean) {
        prefs.edit().putBoolean("${key(source, kind)}_sort", value).apply()
    }

    fun allowNew(source: String, kind: String, value: Boolean) {
        prefs.edit().putBoolean("${key(source, kind)}_new", value).apply()
    }

    @Synchronized
    fun hidden(source: String, kind: String, names: Collection<String>): Set<String> {
        val key = key(source, kind)
        val oldKnown = prefs.getStringSet("${key}_known", null)
        // For "tv", the unscoped "hidden_groups" set seeds the hidden set until a scoped one has
        // been written.
        val legacy = if (kind == "tv") prefs.getStringSet("hidden_groups", mutableSetOf()).orEmpty() else mutableSetOf()
        val hidden = prefs.getStringSet("${key}_hidden", legacy).orEmpty().toMutableSet()
        // Unseen names are hidden only when a known set already exists, so the first call for a
        // source never hides anything.
        if (oldKnown != null && !showNew(source, kind)) hidden += names.filterNot { name -> oldKnown.contains(name) }
        val known = oldKnown.orEmpty() + names
        // Writes only when the known set grew or no scoped hidden set exists yet, which copies the
        // legacy seed into the scoped key on the first call.
        if (oldKnown != known || !prefs.contains("${key}_hidden")) {
            prefs.edit()
                .putStringSet("${key}_known", known)
                .putStringSet("${key}_hidden", hidden)
                .apply()
        }
        return hidden
    }

    @Synchronized
    fun set(source: String, kind: String, names: Collection<String>, name: String, shown: Boolean) {
        // Going through hidden first records the names as known and applies auto-hiding before the
        // toggle.
        val hidden = hidden(source, kind, names).toMutableSet()
        if (shown) hidden.remove(name) else hidden.add(name)
        prefs.edit().putStringSet("${key(source, kind)}_hidden", hidden).apply()
    }

    @Synchronized
    fun all(source: String, kind: String, names: Collection<String>, shown: Boolean) {
        // Called only for its side effect of recording names as known, so later new-group
        // detection starts from them.
        hidden(source, kind, names)
        prefs.edit().putStringSet("${key(source, kind)}_hidden", if (shown) mutableSetOf() else names.toMutableSet()).apply()
    }

    fun shown(channel: Channel): Boolean {
        val key = key(channel.playlist, "tv")
        val hidden = prefs.getStringSet("${key}_hidden", prefs.getStringSet("hidden_groups", mutableSetOf())).orEmpty()
        val known = prefs.getStringSet("${key}_known", null)
        // With no known set yet, every group not hidden is shown; otherwise an unseen group shows
        // only when showNew is on.
        return channel.group !in hidden && (known == null || channel.group in known || showNew(channel.playlist, "tv"))
    }

    // Reads all preferences once and caches the resulting rules per playlist.
    internal fun snapshot(): (Channel) -> Boolean {
        // Sets are untyped because prefs.all returns values as Any.
        data class Rules(val hidden: Set<Any?>, val known: Set<Any?>?, val showNew: Boolean)

        val values = prefs.all
        val rulesBySource = HashMap<String, Rules>()
        // The lambda keeps the preference values read at snapshot time, so later writes are not
        // seen through it.
        return { channel ->
            val rules = rulesBySource.getOrPut(channel.playlist) {
                val key = key(channel.playlist, "tv")
                val hidden = values["${key}_hidden"] as? Set<*>
                    ?: values["hidden_groups"] as? Set<*>
                    ?: emptySet<Any>()
                Rules(
                    hidden = hidden.toSet(),
                    known = (values["${key}_known"] as? Set<*>)?.toSet(),
                    showNew = (values["${key}_new"] as? Boolean) ?: true
                )
            }
            channel.group !in rules.hidden && (rules.known == null || channel.group in rules.known || rules.showNew)
        }
    }

    fun visible(items: List<LibraryItem>): List<LibraryItem> {
        // Grouping by source and kind runs hidden once per pair, which also records each pair's
        // categories as known.
        val hidden = items.groupBy { it.source to it.kind }
            .mapValues { (sourceKind, values) -> hidden(sourceKind.first, sourceKind.second, values.map { it.category }.toSet()) }
        return items.filterNot { it.category in (hidden[it.source to it.kind] ?: emptySet<String>()) }
    }
}
