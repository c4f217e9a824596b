/*
 * Sorts schedule entries by sport category, competition level and major pro league, and filters
 * them against the sport and level choices offered in menus. classify, classifyLevel and
 * classifyLeague each check the guide data, the title, the description and then the parsed station
 * name plus channel group, and the first source that yields a result wins. matches does not
 * reclassify; it compares the values already stored on the entry. Text tags and parsed station
 * names are kept in two access-ordered LRU maps, each guarded by its own lock.
 */
package com.cyvevo.mytivimate

object SportsFilter {
    /**
     * The first name is the wildcard that matches tests with names.first(), and the last one is
     * what categoryFor returns for unknown or null tags.
     */
    val names = listOf(
        "All sports", "Football", "Basketball", "Racing", "Golf", "Soccer", "Hockey",
        "Baseball", "Tennis", "Volleyball", "Rugby", "Cricket", "Pickleball",
        "Combat sports", "Other / Unclassified"
    )
    /**
     * The first level is the wildcard in matches; the rest are the exact strings returned by
     * classifyLevel.
     */
    val levels = listOf("All levels", "Pro", "College", "Minor league", "Unclassified")
    /**
     * When the chosen sport is one of these, matches compares the entry's league instead of its
     * category.
     */
    val leagues = listOf("NFL", "NBA", "WNBA", "MLB", "NHL")
    /**
     * identifyLevel checks this before pro, so "NBA G League" is ranked Minor league even though
     * it also contains NBA.
     */
    internal val minor = Regex("(?i)\\b(?:MiLB|Minor League Baseball|AHL|American Hockey League|ECHL|NBA G League|G League|USL Championship|USL League One|MLS NEXT Pro)\\b")
    private val college = Regex("(?i)\\b(?:college|collegiate|NCAA[FB]?|NCAAF|NCAAB|NCAAM|NCAAW|CFB|FBS|FCS|NAIA|NJCAA|BTN|B1G|ESPNU|ACC NETWORK|SEC NETWORK|BIG TEN NETWORK)\\b")
    internal val pro = Regex("(?i)\\b(?:NFL|NBA|WNBA|NHL|MLB|CFL|UFL|MLS|NWSL|PGA|LPGA|ATP|WTA|UFC|NASCAR|INDYCAR|MOTOGP|F1|Premier League|La Liga|Bundesliga|UEFA|Serie A|Ligue 1)\\b")
    private val soccer = Regex("(?i)\\b(?:soccer|FIFA|UEFA|MLS|NWSL|Premier League|La Liga|Bundesliga|Serie A|Ligue 1|Champions League|Europa League|Women's Super League)\\b")
    private val football = Regex("(?i)\\b(?:NFL|NCAAF|CFB|FBS|FCS|CFL|UFL)\\b")
    private val basketball = Regex("(?i)\\b(?:NCAAB|NCAAM|NCAAW|NBA|WNBA|Euroleague|Eurobasket)\\b")
    private val minorBaseball = Regex("(?i)\\b(?:MiLB|Minor League Baseball)\\b")
    private val minorHockey = Regex("(?i)\\b(?:AHL|American Hockey League|ECHL)\\b")
    private val minorBasketball = Regex("(?i)\\bG League\\b")
    private val minorSoccer = Regex("(?i)\\b(?:USL Championship|USL League One|MLS NEXT Pro)\\b")
    /**
     * Any match here makes contradictsSport true, whatever sport is passed in.
     */
    private val otherSport = Regex("(?i)\\b(?:swimming|diving|gymnastics|lacrosse|rowing|softball|water polo|field hockey|track and field|cross.country|wrestling|fencing)\\b")
    // Access-ordered LRU caches for sport tags of text and for parsed station names.
    private val tags = object : LinkedHashMap<String, String?>(256, 0.75f, true) {
        // Eviction runs after each insert, so the map holds at most 4096 entries, and reads also
        // refresh an entry's age.
        override fun removeEldestEntry(eldest: Map.Entry<String, String?>) = size > 4096
    }
    private val stations = object : LinkedHashMap<String, String>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, String>) = size > 1024
    }
    private val collegePlace = Regex("(?i)\\bCollege (?:Park|Station)\\b")

    /**
     * For "Pro" the list becomes All sports, the five leagues, then Football through Other /
     * Unclassified; drop(1) keeps "All sports" from appearing twice.
     */
    fun children(level: String): List<String> =
        if (level == "Pro") listOf("All sports") + leagues + names.drop(1) else names

    // True when the text names a sport outside the known categories, or a
    // sport whose category differs from the given one.
    internal fun contradictsSport(text: String, sport: String): Boolean {
        if (otherSport.containsMatchIn(text)) return true
        // A null tag means nothing recognisable was named, so nothing contradicts.
        val kind = tag(text) ?: return false
        // For example, "NBA tonight" with sport "Football" gives tag HOOPS, then Basketball, then
        // true.
        return categoryFor(kind) != sport
    }

    private fun station(name: String) = synchronized(stations) {
        stations.getOrPut(name) { GuideLabel.parse(name).station }
    }

    private fun tag(text: String): String? = synchronized(tags) {
        // Null results are cached too, so presence is tested with a key check, because a plain get
        // cannot tell a cached null from a miss.
        if (text in tags) tags[text] else {
            val kind = when {
                // Checks run in order and the first hit wins, so "MLS vs NFL" gives SOCCER because
                // soccer is tested before football.
                minorBaseball.containsMatchIn(text) -> "BASEBALL"
                minorHockey.containsMatchIn(text) -> "HOCKEY"
                minorBasketball.containsMatchIn(text) -> "HOOPS"
                minorSoccer.containsMatchIn(text) -> "SOCCER"
                soccer.containsMatchIn(text) -> "SOCCER"
                football.containsMatchIn(text) -> "FOOTBALL"
                basketball.containsMatchIn(text) -> "HOOPS"
                else -> SportsGuide.tag(GuideLabel("", text, ""))
            }
            // Very long texts are not cached.
            if (text.length <= 1024) tags[text] = kind
            kind
        }
    }

    /**
     * This is also true for the COLLEGE and SPORT tags from SportsGuide, although those map to
     * Other / Unclassified.
     */
    fun explicitSport(text: String) = tag(text) != null

    /**
     * This returns the stored field; classify is not run here.
     */
    fun category(entry: SportsSchedule.Entry) = entry.sportCategory

    // Tries the guide sport, the guide league, the title, the description and
    // finally the station name with the channel group; the first tag found wins.
    internal fun classify(entry: SportsSchedule.Entry): String =
        categoryFor(entry.programme?.guide?.sport.orEmpty().let(::tag)
            ?: entry.programme?.guide?.league.orEmpty().let(::tag)
            ?: tag(entry.title)
            ?: tag(entry.programme?.description.orEmpty())
            ?: tag("${station(entry.channel.name)} ${entry.channel.group}"))

    /**
     * Tags outside this list, such as COLLEGE and SPORT, fall to Other / Unclassified.
     */
    private fun categoryFor(kind: String?) = when (kind) {
        "FOOTBALL" -> "Football"
        "HOOPS" -> "Basketball"
        "RACING" -> "Racing"
        "F1" -> "Racing"
        "GOLF" -> "Golf"
        "SOCCER" -> "Soccer"
        "HOCKEY" -> "Hockey"
        "BASEBALL" -> "Baseball"
        "TENNIS" -> "Tennis"
        "VOLLEY" -> "Volleyball"
        "RUGBY" -> "Rugby"
        "CRICKET" -> "Cricket"
        "PICKLEBALL" -> "Pickleball"
        "FIGHTS" -> "Combat sports"
        else -> "Other / Unclassified"
    }

    /**
     * This returns the stored level; classifyLevel is not run here.
     */
    fun level(entry: SportsSchedule.Entry) = entry.competitionLevel

    // Finds a competition level from an explicit token in the given text.
    private fun identifyLevel(source: String): String? {
        // "College" appears inside "College Park" / "College Station"; strip
        // those before the college match.
        val value = source.replace(collegePlace, "")
        // The order is minor, then college, then pro, so a text naming both NCAA and NFL is ranked
        // College.
        return when {
            minor.containsMatchIn(value) -> "Minor league"
            college.containsMatchIn(value) -> "College"
            pro.containsMatchIn(value) -> "Pro"
            else -> null
        }
    }

    /**
     * Unlike classify, the guide sport is not consulted here, and when no source has a token the
     * result is Unclassified.
     */
    internal fun classifyLevel(entry: SportsSchedule.Entry): String =
        identifyLevel(entry.programme?.guide?.league.orEmpty())
            ?: identifyLevel(entry.title)
            ?: identifyLevel(entry.programme?.description.orEmpty())
            ?: identifyLevel("${station(entry.channel.name)} ${entry.channel.group}")
            ?: "Unclassified"

    internal fun classifyLeague(entry: SportsSchedule.Entry): String? {
        // This depends on the level already stored on the entry, not on classifyLevel.
        if (level(entry) != "Pro") return null
        // The sequence is lazy, so the station is parsed only when the earlier sources name no
        // league, and uppercase turns "nba" into "NBA" to match leagues.
        return sequenceOf(
            entry.programme?.guide?.league.orEmpty(), entry.title,
            entry.programme?.description.orEmpty(),
            "${station(entry.channel.name)} ${entry.channel.group}"
        ).mapNotNull { leaguePattern.find(it)?.value?.uppercase() }.firstOrNull()
    }

    private val leaguePattern = Regex("(?i)\\b(?:NFL|NBA|WNBA|MLB|NHL)\\b")

    /**
     * For example, sport "NBA" compares entry.league with "NBA", sport "Basketball" compares the
     * category, and "All levels" skips the level check.
     */
    fun matches(entry: SportsSchedule.Entry, sport: String, level: String = "All levels") =
        (sport == names.first() || (if (sport in leagues) entry.league else category(entry)) == sport) &&
            (level == levels.first() || level(entry) == level)
}
