/*
 * Compares schedule entries against a fixed list of game keys read from a raw resource, stores the
 * results in a private SharedPreferences file and shows them in a dialog. record only stages the
 * matched keys, the newly gained rows, all matched rows and the check time on the caller's editor,
 * so nothing is saved until the caller applies it. show reads those values back through update and
 * display, and re-reads them each time the "checked" value changes. Picking a game looks up its
 * stations again and either starts watching it or reports that it no longer has a station.
 */
package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CollegeCheckReport {

    /**
     * record and show both read and write this one preferences file.
     */
    fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("college_station_checks", Context.MODE_PRIVATE)
    }

    private fun time(at: Long): String {
        return SimpleDateFormat("EEE MMM d, h:mm a z", Locale.getDefault()).format(Date(at))
    }

    /**
     * A stored time of 0 means record has never run, since record always writes a real time.
     */
    fun lastCheck(prefs: SharedPreferences): String {
        val checked = prefs.getLong("checked", 0L)
        if (checked == 0L) return "Awaiting first check"
        return "Last checked ${time(checked)}"
    }

    /**
     * Example: cohort {a,b,c}, previous {a} and current {a,b,d} give {b}; d is dropped because it
     * is not in the cohort.
     */
    fun gained(cohort: Set<String>, previous: Set<String>, current: Set<String>): Set<String> {
        return (current intersect cohort) - previous
    }

    fun record(
        context: Context,
        editor: SharedPreferences.Editor,
        previous: Set<String>,
        rows: List<SportsSchedule.Entry>,
        at: Long,
    ): Int {
        // Each line of the resource is one game key, and the file is read again on every call.
        val cohort = context.resources.openRawResource(R.raw.espn_college_nov_10_12_2026)
            .bufferedReader()
            .useLines { it.toSet() }
        // Only keys that appear both in the schedule rows and in the cohort count as matched.
        val matched = rows.map { it.key }.toSet() intersect cohort
        val gainedKeys = gained(cohort, previous, matched)
        val additions = JSONArray()
        val rowData = JSONArray()
        // Rows are stored in start order as [title, start, stations, key], and display reads them
        // by these indexes 0 to 3.
        rows.sortedBy { it.start }.forEach { entry ->
            if (entry.key !in matched) return@forEach
            // Several alternatives can carry the same station label, so duplicates are removed
            // before joining.
            val stations = entry.alternatives
                .map { GuideLabel.parse(it.channel.name).shortStation() }
                .distinct()
            val row = JSONArray(listOf(
                entry.scheduledGame!!.title,
                entry.start,
                stations.joinToString(", "),
                entry.key,
            ))
            rowData.put(row)
            if (entry.key in gainedKeys) additions.put(row)
        }
        // These calls only stage the values; nothing is saved until the caller applies or commits
        // the editor.
        editor
            .putStringSet("cohortMatches", matched)
            .putString("cohortAdditions", additions.toString())
            .putString("cohortRows", rowData.toString())
            .putLong("checked", at)
        // The result is the number of games newly matched since the previous set.
        return additions.length()
    }

    fun show(host: MainActivity, focusGame: String? = null) {
        // Profiles that are not adult get no dialog at all.
        if (!host.profiles.adult) return
        val prefs = prefs(host)
        val adapter = ArrayAdapter<String>(host, android.R.layout.simple_list_item_1)
        val density = host.resources.displayMetrics.density
        val header = TextView(host).apply {
            textSize = 18f
            setPadding((18 * density).toInt(), (18 * density).toInt(), (18 * density).toInt(), (9 * density).toInt())
        }
        val dialog = AlertDialog.Builder(host)
            .setCustomTitle(header)
            .setAdapter(adapter, null)
            .setPositiveButton("Back", null)
            .create()
        // These values are shared by the closures below: visibleKeys maps list positions to keys,
        // updateId marks the latest refresh, and loadingBroadcast blocks repeated clicks.
        var visibleKeys = emptyList<String>()
        var updateId = 0
        var loadingBroadcast = false

        fun display(id: Int, matched: Set<String>?, newKeys: Set<String>, newTitles: Set<String>, rows: JSONArray) {
            // Results of an update that a newer one has replaced are dropped.
            if (id != updateId || !dialog.isShowing) return
            // The selected game is kept across a refresh; on the first display there is no
            // selection, so focusGame is used instead.
            val preserve = visibleKeys.getOrNull(dialog.listView.selectedItemPosition) ?: focusGame
            val visibleRows = (0 until rows.length()).map { rows.getJSONArray(it) }
                .filter { (matched ?: emptySet()).contains(it.getString(3)) }
            visibleKeys = visibleRows.map { it.getString(3) }
            adapter.clear()
            adapter.addAll(visibleRows.map { row ->
                // Additions stored without a key are recognised by their title.
                val isNew = row.getString(3) in newKeys ||
                    (newKeys.contains("") && row.getString(0) in newTitles)
                "${if (isNew) "New · " else ""}${row.getString(0)}\n${time(row.getLong(1))} · ${row.getString(2)}"
            })
            if (preserve != null && preserve in visibleKeys) {
                dialog.listView.setSelection(visibleKeys.indexOf(preserve))
            }
        }

        fun update() {
            // Raising the id makes display ignore results from any earlier lookup that finishes
            // later.
            val id = ++updateId
            val matched = prefs.getStringSet("cohortMatches", null)
            val rows = JSONArray(prefs.getString("cohortAdditions", "[]") ?: "[]")
            val newTitles = (0 until rows.length()).map { rows.getJSONArray(it).getString(0) }.toSet()
            // optString gives an empty string for rows without a fourth element, which display
            // then matches by title.
            val newKeys = (0 until rows.length()).map { rows.getJSONArray(it).optString(3) }.toSet()
            val summary = if (matched == null) "Awaiting station totals"
            else "${matched.size} matched · ${185 - matched.size} missing"
            val changes = when {
                matched == null -> "Waiting for the first comparison."
                rows.length() == 0 -> "No games gained a station at the last check."
                else -> "${rows.length()} newly matched"
            }
            header.text = "ESPN+ station checks · 185 games\n$summary\n${lastCheck(prefs)}\n$changes"
            val cached = prefs.getString("cohortRows", null)
            // Rows are rebuilt through a station lookup only when none are cached but matches
            // exist; otherwise the cached rows, or an empty list, are shown at once.
            if (cached == null && matched != null && matched.isNotEmpty()) {
                host.loadCollegeStations(matched) { entries ->
                    val built = JSONArray()
                    entries.sortedBy { it.start }.forEach { entry ->
                        val stationNames = entry.alternatives.joinToString(", ") {
                            GuideLabel.parse(it.channel.name).shortStation()
                        }
                        built.put(JSONArray(listOf(
                            entry.scheduledGame!!.title, entry.start, stationNames, entry.key,
                        )))
                    }
                    display(id, matched, newKeys, newTitles, built)
                }
            } else display(id, matched, newKeys, newTitles, JSONArray(cached ?: "[]"))
        }
        // The list refreshes once record's staged values, including the check time, have been
        // applied.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "checked") update()
        }
        // Removing the listener on dismiss stops refreshes once the dialog has closed.
        dialog.setOnDismissListener { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        dialog.show()
        host.protectDialog(dialog)
        dialog.listView.setOnItemClickListener { _, _, position, _ ->
            val key = visibleKeys.getOrNull(position) ?: return@setOnItemClickListener
            // Clicks are ignored while a lookup is still running.
            if (loadingBroadcast) return@setOnItemClickListener
            loadingBroadcast = true
            host.loadCollegeStations(setOf(key)) { entries ->
                loadingBroadcast = false
                if (!dialog.isShowing) return@loadCollegeStations
                val alternative = entries.singleOrNull()?.alternatives?.firstOrNull()?.channel
                // The key is checked again against the latest matches, because a check may have
                // finished while the lookup ran.
                if (alternative != null && key in (prefs.getStringSet("cohortMatches", emptySet()) ?: emptySet())) {
                    dialog.dismiss()
                    host.watchCollegeStation(alternative, key)
                } else {
                    Toast.makeText(host, "This game no longer has a matching station.", Toast.LENGTH_LONG).show()
                }
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        update()
        // Focus moves to the list only when update filled it straight away, not when it is waiting
        // on a lookup.
        if (adapter.count > 0) dialog.listView.requestFocus()
    }
}
