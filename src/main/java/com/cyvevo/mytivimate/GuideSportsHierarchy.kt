/*
 * Sorts sports channels into a guide tree and tests scheduled games against its nodes. The root
 * lists GuideSportsGroups.levels, while the pro and college nodes list one child per category plus
 * an other bucket, and pro children share the root's key prefix. matched turns current and
 * upcoming games into per-channel schedule keys. groups merges those keys with regex hits on each
 * channel's group and name, and rows flattens the tree, opening only expanded keys.
 */
package com.cyvevo.mytivimate

object GuideSportsHierarchy {
    data class Category(val slug: String, val title: String, val pattern: Regex)

    /**
     * Prefixing (?i) makes every category pattern case-insensitive, and the \b anchors keep "WNBA"
     * from also matching the NBA pattern.
     */
    private fun category(slug: String, title: String, pattern: String) =
        Category(slug, title, Regex("(?i)$pattern"))

    private val root = "builtin:sports"
    private val pro = "builtin:pro"
    private val campus = "builtin:college"

    private val sports = listOf(
        category("nfl", "NFL", "\\bNFL\\b"), category("nba", "NBA", "\\bNBA\\b"),
        category("wnba", "WNBA", "\\bWNBA\\b"), category("mlb", "MLB", "\\bMLB\\b"),
        category("nhl", "NHL", "\\bNHL\\b"),
        category("soccer", "Soccer", "\\b(SOCCER|FIFA|UEFA|EPL|PREMIER LEAGUE|CHAMPIONS LEAGUE|MLS|NWSL)\\b|SKY SPORTS? FOOTBALL"),
        category("racing", "Racing", "\\b(RACING|F1|FORMULA 1|MOTOGP|NASCAR|INDYCAR|DIRTVISION|SPEEDWAY)\\b|FLORACING"),
        category("golf", "Golf", "\\b(GOLF|PGA|LPGA)\\b"),
        category("tennis", "Tennis", "\\bTENNIS\\b"),
        category("combat", "Combat sports", "\\b(UFC|BOXING|MMA|WRESTLING|WWE|AEW|MATCHROOM)\\b"),
        category("cricket", "Cricket", "\\bCRICKET\\b"),
        category("rugby", "Rugby", "\\bRUGBY\\b"),
        category("football", "Other football", "\\b(NCAAF|CFB|FBS|FCS|CFL|UFL|FOOTBALL)\\b"),
        category("basketball", "Other basketball", "\\b(BASKETBALL|NCAAB|NCAAM|NCAAW)\\b"),
        category("baseball", "Other baseball", "\\b(BASEBALL|SOFTBALL|MILB)\\b"),
        category("volleyball", "Volleyball", "\\bVOLLEYBALL\\b")
    )

    private val college = listOf(
        category("football", "Football", "\\b(NCAAF|CFB|FBS|FCS|FOOTBALL)\\b"),
        category("basketball", "Basketball", "\\b(NCAAB|NCAAM|NCAAW|BASKETBALL)\\b"),
        category("baseball", "Baseball / softball", "\\b(BASEBALL|SOFTBALL)\\b"),
        category("soccer", "Soccer", "\\bSOCCER\\b"), category("volleyball", "Volleyball", "\\bVOLLEYBALL\\b"),
        category("hockey", "Hockey", "\\bHOCKEY\\b"), category("wrestling", "Wrestling", "\\bWRESTLING\\b")
    )
    /**
     * Any parent other than the college key selects the professional list, including the root.
     */
    private fun categories(parent: String) = if (parent == campus) college else sports
    /**
     * Pro child keys use the root prefix, so "builtin:sports/nfl" resolves to pro, not the root,
     * unless it is listed in levels.
     */
    fun parent(key: String): String? = when {
        key in GuideSportsGroups.levels -> root; key.startsWith("$campus/") -> campus
        key.startsWith("$root/") -> pro; else -> null
    }
    fun isParent(key: String) = key == root || key == pro || key == campus
    fun children(key: String): List<String> = when (key) {
        root -> GuideSportsGroups.levels; pro -> sports.map { "$root/${it.slug}" } + "$root/other"
        campus -> college.map { "$campus/${it.slug}" } + "$campus/other"; else -> emptyList()
    }
    /**
     * When "builtin:sports/golf" resolves to pro, the lookup runs over the professional list and
     * yields "Golf". An unknown slug yields null.
     */
    fun label(key: String): String? {
        if (!key.startsWith("$campus/") && !key.startsWith("$root/")) return null
        val slug = key.substringAfterLast('/')
        return if (slug == "other") "General / other" else parent(key)?.let { scope -> categories(scope).firstOrNull { it.slug == slug }?.title }
    }
    fun collegeScope(key: String) = key == campus || parent(key) == campus
    fun rows(expanded: Set<String>): List<String> = buildList {
        // Depth-first: a key's children follow it directly, and each child opens only if it too is
        // in expanded.
        fun appendRow(key: String) { add(key); if (key in expanded) children(key).forEach(::appendRow) }
        GuideSportsGroups.leading.forEach(::appendRow)
    }
    fun matched(sections: SportsSchedule.Sections, now: Long): Map<String, Set<String>> = LinkedHashMap<String, MutableSet<String>>().apply {
        (sections.now + sections.upcoming).forEach { entry -> val game = entry.scheduledGame?.takeIf { it.usable(now) } ?: return@forEach
            val keys = listOf(game.league.guideKey)
            entry.alternatives.forEach { getOrPut(it.channel.id) { LinkedHashSet() } += keys } }
    }
    fun groups(sportRows: List<Channel>, collegeRows: List<Channel>, matched: Map<String, Set<String>>): Map<String, List<Channel>> {
        val collegeIds = collegeRows.mapTo(HashSet()) { it.id }; val groups = linkedMapOf<String, MutableList<Channel>>()
        GuideSportsGroups.levels.forEach { groups[it] = mutableListOf() }
        (children(pro) + children(campus)).forEach { groups[it] = mutableListOf() }
        // Aggregate buckets take every row before any per-sport sorting.
        groups.getValue("builtin:sports-all") += sportRows; groups.getValue(campus) += collegeRows
        fun addSports(channel: Channel, parent: String, fullText: String) {
            val base = if (parent == pro) root else campus
            val scheduleKeys = categories(parent).filter { it.pattern.containsMatchIn(fullText) }
                .map { "$base/${it.slug}" }.toMutableSet()
            // A generic "football" match is dropped for NFL, soccer and UK channels
            if (parent == pro && ("$root/nfl" in scheduleKeys || "$root/soccer" in scheduleKeys ||
                    channel.group.startsWith("UK", true))) scheduleKeys.remove("$root/football")
            // The parameter named parent shadows the function, hence this.parent. Schedule keys
            // that belong to the other node are ignored.
            scheduleKeys += matched[channel.id].orEmpty().filter { this.parent(it) == parent }
            // A channel with no text or schedule match still appears, in the parent's other
            // bucket.
            if (scheduleKeys.isEmpty()) scheduleKeys += "$base/other"
            scheduleKeys.forEach { groups.getValue(it) += channel }
        }
        collegeRows.forEach { addSports(it, campus, "${it.group} ${it.name}") }
        sportRows.forEach { c ->
            val text = "${c.group} ${c.name}"
            // The checks run in order and the first hit wins, so a high-school or minor match
            // outranks a pro pattern or schedule match.
            val designated = when {
                GuideSportsGroups.highSchool.containsMatchIn(text) -> "builtin:high-school"
                SportsFilter.minor.containsMatchIn(text) -> "builtin:minor"
                SportsFilter.pro.containsMatchIn(text) -> pro
                matched[c.id].orEmpty().any { parent(it) == pro } -> pro; c.id in collegeIds -> campus
                else -> "builtin:other-sports"
            }
            // The college loop above already placed college-designated channels, so adding them
            // again would duplicate them.
            if (designated != campus) groups.getValue(designated) += c
            if (designated == pro) addSports(c, pro, text)
        }
        return groups
    }
    /**
     * For a child key, the game's guide key must equal the key and sit on the same side of the
     * college split, so "builtin:college/football" rejects a non-college game.
     */
    fun gameMatches(key: String, game: ScheduledGame) = when (key) {
        root, "builtin:sports-all" -> true; pro -> game.league.level != "College"
        campus -> game.league.level == "College"
        else -> parent(key)?.let { scope -> (scope == campus) == (game.league.level == "College") && key == game.league.guideKey } ?: false
    }
    /**
     * Bare names replace some titles, so "builtin:college/baseball" gives "Baseball" rather than
     * "Baseball / softball". The bare pro and college keys end up as "All sports".
     */
    fun scheduleSport(key: String) = if (key in GuideSportsGroups.levels || key == root) "All sports" else when (key.substringAfterLast('/')) {
        "nfl" -> "NFL"; "nba" -> "NBA"; "wnba" -> "WNBA"; "mlb" -> "MLB"; "nhl" -> "NHL"; "combat" -> "Combat sports"
        "football" -> "Football"; "basketball" -> "Basketball"; "baseball" -> "Baseball"; "other" -> "All sports"; else -> label(key) ?: "All sports"
    }
}
