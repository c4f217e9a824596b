/*
 * Runs a menu-driven review of supplemental schedule sources: pick a source, inspect proposed
 * channel-to-station matches, record decisions and switch the source on or off. Each step goes
 * through the injected menu and work callbacks. A work task fills captured local variables and
 * returns a status message, and its continuation reads those variables to build the next screen.
 * Continuations navigate by calling a screen function again, and every saved change calls
 * changed() before returning.
 */
package com.cyvevo.mytivimate

import android.app.AlertDialog
import android.widget.EditText
import java.text.DateFormat
import java.util.Date

/**
 * menu shows a title and items and reports the chosen index. work takes a label, a task returning
 * a message, and a continuation that relies on the task's results. watch plays a channel, then
 * calls its callback.
 */
class NativeGuideReviewUi(
    private val host: MainActivity,
    private val manager: NativeGuideManager,
    private val menu: (String, List<String>, (Int) -> Unit) -> Unit,
    private val work: (String, () -> String, () -> Unit) -> Unit,
    private val watch: (Channel, () -> Unit) -> Unit,
    private val changed: () -> Unit
) {
    fun show() {
        val sources = NativeGuideSource.entries
        val items = sources.mapIndexed { i, s ->
            "${i + 1}. ${s.label} · review channel matches"
        } + "Compare guide coverage"
        // The comparison entry sits at index sources.size, so with three sources, choices 0–2 open
        // a source and 3 opens the comparison.
        menu("Reviewed guide sources", items) { choice ->
            if (choice < sources.size) source(sources[choice]) else comparison()
        }
    }

    private fun source(source: NativeGuideSource) {
        // Written by the work task and read when the menu is built, so the menu shows the state
        // loaded just now.
        var status = ""; var enabled = false
        work("Loading ${source.label} review", { status = manager.status(source); enabled = manager.store.isEnabled(source); "Review ready" }) {
            // The when branches below depend on this list's order; inserting or reordering an
            // entry shifts every later index.
            menu("${source.label} guide review", listOf(
                "Source status\n${if (enabled) "On · approved matches only" else "Off · review only"}",
                "Find missing channel matches",
                "Review pending matches",
                "Approved matches",
                "Matches on hold",
                "Rejected matches",
                "Search matches",
                if (enabled) "Disable supplemental listings" else "Enable approved matches only",
                "Saved decisions / undo",
                "Compare guide coverage"
            )) { choice -> when (choice) {
                0 -> info(source.label, status + "\n\nSchedule sources are checked independently of playback. Approval applies to this feed identity; existing listings and manual assignments take priority.")
                1 -> work("Finding ${source.label} matches", { manager.refreshReview(source) }) { browse(source) }
                2 -> browse(source, NativeDecision.PENDING)
                3 -> browse(source, NativeDecision.APPROVED)
                4 -> browse(source, NativeDecision.HOLD)
                5 -> browse(source, NativeDecision.REJECTED)
                6 -> search(source)
                // enabled is the value from when the menu opened, so the toggle writes its
                // opposite and the message describes the switch; source(source) then reloads to
                // show the new state.
                7 -> work("Updating ${source.label} activation", { manager.enable(source, !enabled); if (enabled) "${source.label} disabled" else "${source.label} enabled for approved matches" }) { changed(); source(source) }
                8 -> saved(source)
                9 -> comparison()
            } }
        }
    }

    private fun search(source: NativeGuideSource) {
        // The query is trimmed on submit; a blank query matches every row in browse.
        val input = EditText(host).apply { hint = "Channel or group name"; setSingleLine() }
        val dialog = AlertDialog.Builder(host).setTitle("Search ${source.label} matches").setView(input)
            .setPositiveButton("Search") { _, _ -> browse(source, query = input.text.toString().trim()) }
            .setNegativeButton("Cancel", null).show()
        host.protectDialog(dialog)
    }

    /**
     * A null filter keeps all decisions. The query is matched case-insensitively against name,
     * group and station name joined by spaces, so "news uk" matches channel "BBC News" in group
     * "UK".
     */
    private fun browse(source: NativeGuideSource, filter: NativeDecision? = null, query: String = "", requestedPage: Int = 0) {
        var rows = emptyList<NativeCandidate>()
        work("Loading channel matches", {
            rows = manager.reviewRows(source).filter { row -> (filter == null || row.decision == filter) && (query.isBlank() || "${row.channel.name} ${row.channel.group} ${row.station.name}".contains(query, true)) }
            "${rows.size} matches"
        }) {
            if (rows.isEmpty()) info(source.label, "No matches in this view. Use Find missing channel matches to refresh schedules. Existing listings and manual assignments are protected.")
            else {
                // Pages of 40 rows; the requested page is clamped to the last one.
                val page = minOf(requestedPage, (rows.size - 1) / 40)
                // Example: 95 rows and requestedPage 5 clamp to page 2, which shows rows 81–95 with no
                // Next page.
                val slice = rows.drop(page * 40).take(40); val more = (page + 1) * 40 < rows.size
                val now = System.currentTimeMillis()
                val items = slice.map { row -> "${row.channel.name}\n${row.station.name} · ${row.decision.name.lowercase()}\n${NativeGuideReviewPriority.label(row, source, now)}" } + (if (more) listOf("Next page") else emptyList()) + (if (page > 0) listOf("Previous page") else emptyList())
                // The title shows the visible range, such as 81–95/95 for page 2 of 95 rows.
                menu("${source.label} matches · ${page * 40 + 1}–${page * 40 + slice.size}/${rows.size}", items) { choice ->
                    if (choice < slice.size) candidate(source, slice[choice]) { browse(source, filter, query, page) }
                    else browse(source, filter, query, if (more && choice == slice.size) page + 1 else page - 1)
                }
            }
        }
    }

    private fun programme(programme: Programme?) = if (programme == null) "No useful listing"
        else "${time(programme.start)} – ${time(programme.end)}\n${programme.title}${programme.guide?.episode?.takeIf { it.isNotBlank() && it != programme.title }?.let { "\n$it" }.orEmpty()}${programme.guide?.let { g -> "\n" + listOf(g.teams.joinToString(" / "), g.league, g.note(false)).filter { it.isNotBlank() }.joinToString(" · ") }.orEmpty()}"

    private fun candidate(source: NativeGuideSource, row: NativeCandidate, back: () -> Unit) {
        val now = System.currentTimeMillis()
        // A programme counts as current when it started at or before now and ends after now; the
        // end is exclusive, so a listing ending exactly now is not current.
        val current = row.rows.firstOrNull { it.start <= now && it.end > now }; val next = row.rows.firstOrNull { it.start > now }
        val existing = row.existing.firstOrNull { it.start <= now && it.end > now }
        // Coverage in milliseconds is divided by 3,600,000 to give hours, so 27,000,000 ms shows
        // as "7.5 hours". The three warnings are added only when their conditions hold.
        val detail = "Your channel: ${row.channel.name}\nGroup: ${row.channel.group}\n\nProposed: ${row.station.name}\n${row.station.edition}\nSource ID: ${row.station.id}\n\nExisting now:\n${programme(existing)}\n\nProposed now:\n${programme(current)}\n\nNext:\n${programme(next)}\n\nLast successful update: ${time(row.fetched)}\nNext-day coverage: ${"%.1f".format(NativeGuidePolicy.coverage(row.rows, now) / 3_600_000.0)} hours\n${if (!NativeGuidePolicy.fresh(row.fetched, now, source)) "Schedule update overdue. Refresh before approval.\n" else ""}${if (row.changed) "Previous approval no longer applies: the channel or feed identity changed.\n" else ""}${if (row.alternatives > 1) "${row.alternatives} possible feeds. Check the exact edition and programme; approving one selects it for this source.\n" else ""}Name match only until reviewed. Watch the channel and compare the programme. A shared name does not prove this is the same feed."
        // Indices in the when below follow this list's order.
        menu("Review · ${row.channel.name}", listOf("Match and programme details", "Watch this channel", "Approve this channel match", "Hold for another check", "Reject this match", "Return to pending", "Refresh schedules", "Back to matches", "Stream information")) { choice -> when(choice) {
            0 -> info("Channel match", detail)
            1 -> watch(row.channel) { candidate(source, row, back) }
            // Approval needs a current proposed programme and a fresh fetch. Both are judged
            // against now, taken when this screen opened, not when the item is chosen. Approval is
            // only confirmed through the dialog.
            2 -> if (current != null && NativeGuidePolicy.fresh(row.fetched, now, source)) AlertDialog.Builder(host).setTitle("Approve channel match?").setMessage("${row.channel.name}\n→ ${row.station.name}\n\n${programme(current)}\n\nConfirm this is the same feed. Approval does not enable the source; activation is a separate step.").setPositiveButton("Approve") { _, _ -> decide(source, row, NativeDecision.APPROVED, back) }.setNegativeButton("Keep pending", null).show().also(host::protectDialog) else info("Refresh required", "A current, recently downloaded programme is required before approving this match.")
            3 -> decide(source, row, NativeDecision.HOLD, back)
            4 -> decide(source, row, NativeDecision.REJECTED, back)
            5 -> decide(source, row, NativeDecision.PENDING, back)
            // Refreshing returns through back, which reloads the match list; this row object
            // itself is not reloaded.
            6 -> work("Refreshing ${source.label} schedules", { manager.refreshReview(source) }) { back() }
            7 -> back()
            8 -> host.streamInformation(row.channel)
        } }
    }

    /**
     * The decision is saved first; changed() and then back() run afterwards, so the reopened
     * screen reflects the stored decision.
     */
    private fun decide(source: NativeGuideSource, row: NativeCandidate, decision: NativeDecision, back: () -> Unit) = work("Saving review", { manager.decide(source, row, decision); "${row.channel.name}: ${decision.name.lowercase()}" }) { changed(); back() }
    private fun saved(source: NativeGuideSource) {
        // Sorting happens once, and the menu index maps straight into this sorted list.
        val records = manager.store.records(source).sortedBy { it.channelName }
        // With no records the function shows a message and stops, since info returns Unit.
        if (records.isEmpty()) return info("Saved decisions", "No saved decisions yet.")
        menu("${source.label} saved decisions", records.map { "${it.channelName}\n${it.group} · ${it.decision.name.lowercase()}" }) { choice ->
            val record = records[choice]
            // Removing returns to the source menu rather than to this list, so the list is rebuilt
            // only on the next visit.
            val dialog = AlertDialog.Builder(host).setTitle("Remove saved decision?").setMessage("${record.channelName}\n${record.group}\n\nThis also removes its approval, if any. The channel will require review again.")
                .setPositiveButton("Remove") { _, _ -> work("Removing decision", { manager.store.forget(source, record.channelId); "Decision removed" }) { changed(); source(source) } }
                .setNegativeButton("Back", null).show(); host.protectDialog(dialog)
        }
    }
    /**
     * text is set by the task and shown by the continuation.
     */
    private fun comparison() { var text = ""; work("Comparing guide coverage", { text = manager.comparison(); "Coverage comparison ready" }) { info("Guide coverage", text) } }
    /**
     * The only button, Back, just dismisses; every dialog here is passed to host.protectDialog.
     */
    private fun info(title: String, text: String) { AlertDialog.Builder(host).setTitle(title).setMessage(text).setPositiveButton("Back", null).show().also(host::protectDialog) }
    /**
     * Zero or negative timestamps mean no fetch has happened; other values use the default
     * locale's short date and time.
     */
    private fun time(value: Long) = if (value <= 0L) "Not downloaded" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(value))
}
