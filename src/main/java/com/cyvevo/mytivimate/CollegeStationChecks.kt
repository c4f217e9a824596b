/*
 * Finds which provider channels carry this week's ESPN+ college basketball games, caches those
 * matches in a file and records them in a report. run refreshes the schedule and gives up unless
 * the schedule is complete and every ESPN+ playlist has fresh event labels. It then calls
 * saveListings to match and cache the games, and compares a fingerprint of the matches with the
 * one stored in preferences to flag changes. restore later lays the cached matches over another
 * set of schedule sections, adding channels per game key.
 */
package com.cyvevo.mytivimate

import android.content.Context
import android.util.Log
import java.io.File

object CollegeStationChecks {
    /**
     * Tag passed with every save and restore of the cache file.
     */
    private const val signature = "espn-college-v1"
    private val leagues = setOf(GameLeague.CBB, GameLeague.WCBB)
    private fun store(context: Context) = SavedSports(File(context.filesDir, "college-stations-v1.bin"))

    /**
     * Throws IllegalStateException when the schedule had failures or the provider labels are
     * stale. Returns quietly when there are no playlists, no ESPN+ games, or the thread was
     * interrupted after the schedule refresh.
     */
    @Throws(InterruptedException::class)
    fun run(context: Context) {
        val repo = Repository.shared(context)
        if (repo.playlists.isEmpty()) return
        if (repo.channels.isEmpty()) repo.reloadChannels()
        val schedule = GameSchedules(context).refresh(System.currentTimeMillis(), weekLeagues = leagues)
        val now = System.currentTimeMillis()
        // Keeps only games usable now that start before the end of the current week.
        val games = schedule.games.filter { it.league in leagues && it.usable(now) && it.start < WeeklyGames.endOfWeek(now) }
        if (Thread.currentThread().isInterrupted) return; check(schedule.failures == 0) { "Incomplete college schedule" }
        if (games.none { it.networks.any { n -> n.equals("ESPN+", true) } }) return
        val prefs = CollegeCheckReport.prefs(context); val store = store(context); val visibility = GroupVisibility(repo.prefs)
        val hidden = repo.prefs.getStringSet("hidden_channels", emptySet()).orEmpty()
        val imported = repo.prefs.getStringSet("uk_stations_added", emptySet()).orEmpty()
        // A channel is visible if it is not hidden on its own and one of these holds: the
        // show-hidden-group switch is on, the channel is in the imported set, or its group is
        // shown.
        fun visible(channel: Channel) = channel.id !in hidden && (repo.prefs.getBoolean("show_hidden_group_channels", false) || channel.id in imported || visibility.shown(channel))
        // When the report has no stored set yet, the previous keys fall back to cached entries
        // that had alternatives, else to an empty set.
        val previous = prefs.getStringSet("cohortMatches", null)
            ?: store.restore(games, repo.channels.filter(::visible), signature, now)?.let { snapshot -> (snapshot.now + snapshot.upcoming).filter { it.alternatives.isNotEmpty() }.mapTo(linkedSetOf()) { it.key } }
            ?: emptySet()
        val labels = repo.refreshSportsEventNames()
        val playlists = repo.channels.filter { it.group.contains("ESPN+", true) && SportsScope.allowed(it) }.map { it.playlist }.toSet()
        // Every ESPN+ playlist needs an event-label file refreshed within the last 16 minutes.
        val labelsReady = playlists.all { name -> val age = System.currentTimeMillis() - File(context.filesDir, "$name.sports-event-labels.json").lastModified(); age in 0..960_000 }
        // A missing label file has lastModified 0, which gives a huge age, so it fails here just
        // as an empty playlist set does.
        check(playlists.isNotEmpty() && labelsReady) { "Provider listings unavailable" }
        val entities = saveListings(games, repo.channels, store(context), now)
        // Hashes key, start, channel id and name of every alternative in order, so reordering or
        // renaming a channel also changes it.
        val fingerprint = entities.flatMap { entry -> entry.alternatives.map { listOf(entry.key, entry.start, it.channel.id, it.channel.name) } }.hashCode()
        // Also counts as changed when refreshing event names updated any labels, or when no
        // fingerprint was stored yet.
        val changed = labels > 0 || !prefs.contains("matches") || prefs.getInt("matches", 0) != fingerprint
        val editor = prefs.edit().putInt("matches", fingerprint)
        // Drops hidden or URL-less alternatives, and the whole entry when none remain. The
        // fingerprint above still covers the unfiltered list.
        val entries = entities.mapNotNull { entry -> val alternatives = entry.alternatives.filter { visible(it.channel) && it.channel.url.isNotBlank() }.takeIf { it.isNotEmpty() }; alternatives?.let { entry.copy(alternatives = it) } }
        val observed = System.currentTimeMillis(); val newly = CollegeCheckReport.record(context, editor, previous, entries, observed)
        if (changed) editor.putLong("changed", observed)
        editor.apply()
        val checked = games.count { game -> game.networks.any { it.equals("ESPN+", true) } }
        val matches = entities.size
        // apply updates the in-memory preferences at once, so this read sees the set written by
        // record.
        val total = prefs.getStringSet("cohortMatches", emptySet())!!.size
        Log.i("CollegeStations", "Checked $checked ESPN+ games, $matches with timed provider listings; $total currently matched from 185; $newly newly matched")
    }

    /**
     * Makes one entry per matched game, whose channel is the first match and whose alternatives
     * are all matches, then caches them. An interrupt throws before the save, so this call leaves
     * the cache file as it was.
     */
    @Throws(InterruptedException::class)
    internal fun saveListings(games: List<ScheduledGame>, channels: List<Channel>, cache: SavedSports, now: Long): List<SportsSchedule.Entry> {
        val matches = EspnCollegeEvents.match(games, channels.filter(SportsScope::allowed)).groupBy({ it.first.key }, Pair<ScheduledGame, Channel>::second)
        val entities = games.mapNotNull { game -> matches[game.key].orEmpty().map { channel -> SportsSchedule.Entry(channel, game.title, null, "Provider event name · teams and tip time", scheduledGame = game) }.takeIf(List<SportsSchedule.Entry>::isNotEmpty)?.let { it.first().copy(alternatives = it) } }
        if (Thread.currentThread().isInterrupted) throw InterruptedException(); cache.save(SportsSchedule.Sections(emptyList(), entities, emptyList()), signature, now); return entities
    }

    fun restore(context: Context, games: List<ScheduledGame>, channels: List<Channel>, at: Long, base: SportsSchedule.Sections?): SportsSchedule.Sections? {
        // Returns base when nothing is cached, and the cached sections when base is null.
        val overlay = store(context).restore(games, channels, signature, at) ?: return base
        if (base == null) return overlay; val verified = (overlay.now + overlay.upcoming).filter { it.alternatives.isNotEmpty() }.associateBy { it.key }
        // Base alternatives come first, duplicate channel ids are dropped, and the first survivor
        // becomes the channel. For example, base [A] plus cached [B, A] gives [A, B] with channel
        // A.
        fun merge(items: List<SportsSchedule.Entry>) = items.map { entry -> val more = verified[entry.key]?.alternatives.orEmpty(); if (more.isEmpty()) entry else (entry.alternatives + more).distinctBy { it.channel.id }.let { entry.copy(channel = it.first().channel, alternatives = it) } }
        return base.copy(now = merge(base.now), upcoming = merge(base.upcoming))
    }
}
