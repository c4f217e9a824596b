/*
 * Takes the sports schedule sections and the channel list, sorts playable, sports-allowed channels
 * into broadcaster feeds keyed by canonical network and team feeds keyed by team name, then
 * rewrites every now and upcoming entry for an NBA game with a known time so those feeds join its
 * alternatives. Programme lists from the supplied function are cached per channel id for one call
 * and shared by both sections. An entry with no new feed is returned as it was; otherwise its main
 * channel becomes the first channel of the merged list.
 */
package com.cyvevo.mytivimate

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * Adds NBA broadcaster and team-station feeds to scheduled NBA games. These
 * are guesses from the schedule, so every added feed is labelled as
 * unconfirmed.
 */
internal object NbaStations {
    /**
     * Note text placed on feeds added for the game's listed network.
     */
    const val NETWORK = "Scheduled NBA broadcaster · coverage unconfirmed"

    const val TEAM = "Team station · coverage unconfirmed"

    /**
     * Strips one or more trailing quality tags, so "ESPN HD 1080P" becomes "ESPN".
     */
    private val quality = Regex("(?:\\s+(?:UHD|FHD|HD|SD|4K|8K|1080P|720P))+$")
    private val abbreviation = Regex("\\s+\\([A-Z]{2,3}\\)$")
    private val teamGroup = Regex("\\bNBA TEAMS?\\b")
    /**
     * Strips a leading "US:", "USA |" or "NBA:" label; stripping "NBA:" leaves only the team name
     * on team channels.
     */
    private val prefix = Regex("^(?:US|USA|NBA)\\s*[:|]\\s*")

    /**
     * Maps spellings to one canonical network; channel names are stripped before lookup, but
     * schedule network names are only cleaned.
     */
    private val networks = mapOf(
        "NBA TV" to "NBA TV",
        "ESPN" to "ESPN",
        "ESPN2" to "ESPN2",
        "NBCSN" to "NBCSN",
        "SPECTRUM SPORTS NET" to "SPECTRUM SPORTSNET",
        "SPECTRUM SPORTSNET" to "SPECTRUM SPORTSNET",
        "MONUMENTAL SPORTS NETWORK" to "MNMT",
        "MNMT" to "MNMT",
        "YES NETWORK" to "YES",
        "DAZN (YES)" to "YES",
    )

    fun add(
        sections: SportsSchedule.Sections,
        channels: List<Channel>,
        now: Long,
        programmes: (Channel) -> List<Programme>,
    ): SportsSchedule.Sections {
        // Canonical network name to the channels carrying it.
        val regional = mutableMapOf<String, MutableList<Channel>>()
        val team = mutableMapOf<String, MutableList<Channel>>()
        channels.forEach { channel ->
            if (channel.url.isBlank() || !SportsScope.allowed(channel)) return@forEach
            // Example: "US: ESPN2 FHD" loses its prefix, then its quality tag, giving "ESPN2".
            val name = clean(channel.name)
                .replace(prefix, "")
                .replace(quality, "")
                .replace(abbreviation, "")
            // The "NBA:" check uses the unstripped name; a channel can land in both maps.
            if (teamGroup.containsMatchIn(clean(channel.group)) &&
                clean(channel.name).startsWith("NBA:")) {
                team.getOrPut(team(name)) { mutableListOf() } += channel
            }
            networks[name]?.let { regional.getOrPut(it) { mutableListOf() } += channel }
        }
        // Games from both sections are checked when deciding whether a network is shared.
        val all = sections.now + sections.upcoming
        val cache = mutableMapOf<String, List<Programme>>()
        val tonight = sections.now.map { withFeeds(all, regional, team, now, cache, programmes, it) }
        val future = sections.upcoming.map { withFeeds(all, regional, team, now, cache, programmes, it) }
        return sections.copy(now = tonight, upcoming = future)
    }

    private fun withFeeds(
        all: List<SportsSchedule.Entry>,
        regional: Map<String, List<Channel>>,
        team: Map<String, List<Channel>>,
        now: Long,
        cache: MutableMap<String, List<Programme>>,
        programmes: (Channel) -> List<Programme>,
        entry: SportsSchedule.Entry,
    ): SportsSchedule.Entry {
        val game = entry.scheduledGame ?: return entry
        if (game.league != GameLeague.NBA || !game.timeKnown) return entry
        // Keyed by channel id in insertion order, so existing alternatives stay first and are
        // never added again.
        val result = entry.alternatives.associateBy { it.channel.id }.toMutableMap()
        // A network shared with another NBA game within two hours is ambiguous and skipped.
        val wanted = game.networks.mapNotNull { networks[clean(it)] }.distinct().filter { network ->
            all.none { other ->
                val scheduled = other.scheduledGame
                // 7,200,000 ms is two hours; the game itself is excluded by its key.
                scheduled != null && scheduled.key != game.key && scheduled.league == GameLeague.NBA &&
                    abs(scheduled.start - game.start) < 7_200_000L &&
                    scheduled.networks.any { networks[clean(it)] == network }
            }
        }
        wanted.forEach { network ->
            regional[network].orEmpty().forEach {
                add(result, game, now, cache, programmes, it, NETWORK)
            }
        }
        // Both team names go through team(), so "Los Angeles Lakers" matches a channel named "NBA:
        // LA Lakers".
        listOf(game.home, game.away).forEach { side ->
            team[team(clean(side.name))].orEmpty().forEach { channel ->
                add(result, game, now, cache, programmes, channel, TEAM)
            }
        }
        if (result.size == entry.alternatives.size) return entry
        val ordered = result.values.toList()
        return entry.copy(channel = ordered.first().channel, alternatives = ordered)
    }

    // Adds the channel unless its own guide already lists a programme at the game's time.
    private fun add(
        result: MutableMap<String, SportsSchedule.Entry>,
        game: ScheduledGame,
        now: Long,
        cache: MutableMap<String, List<Programme>>,
        programmes: (Channel) -> List<Programme>,
        channel: Channel,
        basis: String,
    ) {
        if (channel.id in result) return
        val point = if (game.state == "in") now else game.start
        val schedule = cache.getOrPut(channel.id) { programmes(channel) }
        // The interval is half-open: a programme running 19:00 to 20:00 does not block a game
        // starting at 20:00.
        if (schedule.any { point in it.start until it.end }) return
        result[channel.id] = SportsSchedule.Entry(
            channel = channel,
            title = game.title,
            note = basis,
            providerStart = game.start,
            scheduledGame = game,
        )
    }

    /**
     * NFKC folds compatibility forms such as full-width letters, and the root locale keeps
     * uppercasing independent of the device language.
     */
    private fun clean(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC).trim().uppercase(Locale.ROOT)

    // "LOS ANGELES X" becomes "LA X" so both spellings share one key.
    private fun team(value: String): String =
        value.removePrefix("LOS ANGELES ").let { if (it == value) value else "LA $it" }
}
