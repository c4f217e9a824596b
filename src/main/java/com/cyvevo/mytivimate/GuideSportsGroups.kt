/*
 * Defines the built-in keys for the sports guide and decides which channels belong to them. label
 * resolves a key through category, regional and hierarchy lookups, with fixed names for the
 * built-in keys. broadcastGroups sorts channels whose names don't start with '#' into network,
 * regional and PPV lists, using regexes over group, name and EPG id. collegeIds takes channel ids
 * from college games in a schedule, while allowed, college and sports filter channels by a US/UK
 * prefix, excluded group words and sport keywords.
 */
package com.cyvevo.mytivimate

object GuideSportsGroups {
    const val SPORTS = "builtin:sports"
    const val ALL = "builtin:sports-all"
    const val PRO = "builtin:pro"
    const val COLLEGE = "builtin:college"
    const val MINOR = "builtin:minor"
    const val HIGH = "builtin:high-school"
    const val OTHERS = "builtin:other-sports"
    const val NETWORK = "builtin:network"
    const val REGIONAL = "builtin:regional"
    const val PPV = "builtin:ppv"
    val leading: List<String> get() = GuideCategories.roots
    val levels = listOf(ALL, PRO, COLLEGE, MINOR, HIGH, OTHERS)
    val broadcast = listOf(NETWORK, REGIONAL, PPV)
    /**
     * The fixed names are used only when GuideCategories.label and regionalLabel both return null,
     * and unknown keys fall through to GuideSportsHierarchy.label.
     */
    fun label(key: String) = GuideCategories.label(key)
        ?: GuideCategories.regionalLabel(key)
        ?: when (key) {
            ALL -> "All"; NETWORK -> "Network TV"; REGIONAL -> "Regional Locals"
        PPV -> "PPV Events"; COLLEGE -> "College"; MINOR -> "Minor"
            HIGH -> "High School"; OTHERS -> "Others"; PRO -> "Pro"
            SPORTS -> "Sports"; else -> GuideSportsHierarchy.label(key)
        }

    /**
     * The lookahead rejects cable brands such as "NBC SPORTS" or "FOX NEWS", so only broadcast
     * network names match.
     */
    private val network = Regex("(?i)\\b(?:ABC|CBS|NBC|FOX|PBS|CW|MYNETWORKTV|TELEMUNDO|UNIVISION|ION)\\b(?!\\s*(?:NEWS|SPORTS?|BUSINESS|NATION|WEATHER))")
    private val local = Regex("(?i)\\b(?:LOCAL[S]?|REGIONAL|AFFILIATES?)\\b")
    /**
     * Matches call signs such as "WNBC-TV" or "KABC.us", and it is case-sensitive.
     */
    private val callsign = Regex("\\b[KW][A-Z]{2,3}(?:-(?:TV|DT|LD)|\\.(?:us|US)\\b)")
    /**
     * Market tags such as "(WNYW)" or "[NEW YORK]" in a name mark a local affiliate feed.
     */
    private val market = Regex("\\([KW][A-Z]{2,3}(?:-\\w+)?\\)|\\[[A-Z][A-Z ]+\\]")
    private val cableBrand = Regex("(?i)\\b(?:ABC|CBS|NBC|FOX)\\s+(?:NEWS|SPORTS?|BUSINESS|NATION|WEATHER)\\b")
    private val ppv = Regex("(?i)\\bPPV\\b|PAY PER VIEW")

    // PPV channels are grouped first; network and regional groups only take non-PPV US channels.
    fun broadcastGroups(channels: List<Channel>) = channels.filter { channel ->
        !channel.name.trimStart().startsWith('#') && !GroupHierarchy.isAllDay(channel.group)
    }.let {
        // A channel can land in both NETWORK and REGIONAL, and the PPV list skips the US check.
        mapOf(
            NETWORK to it.filter {
                ppv.containsMatchIn("${it.group} ${it.name}").not() &&
                    (GroupNames.matches(it.group, "US") || GroupNames.matches(it.name, "US"))
            }
                .filter { !cableBrand.containsMatchIn(it.name) }
                .filter { network.containsMatchIn(it.group) || network.containsMatchIn(it.name) }
            ,
            REGIONAL to it.filter {
                // Regional takes a network-branded name with a market tag, such as "FOX 5 (WNYW)",
                // or a group mentioning locals, or a call sign in the EPG id or name. The
                // cable-brand check applies only to the first case.
                ppv.containsMatchIn("${it.group} ${it.name}").not() &&
                    (GroupNames.matches(it.group, "US") || GroupNames.matches(it.name, "US"))
            }
                .filter { (!cableBrand.containsMatchIn(it.name) &&
                    (network.containsMatchIn(it.group) || network.containsMatchIn(it.name)) &&
                    market.containsMatchIn(it.name)) ||
                    local.containsMatchIn(it.group) || callsign.containsMatchIn("${it.epgId} ${it.name}") }
            ,
            PPV to it.filter { ppv.containsMatchIn("${it.group} ${it.name}") }
        )
    }

    /**
     * Joins current and upcoming entries and keeps college-level games usable at now. It then
     * collects the channel id of every alternative, and the set removes duplicates.
     */
    fun collegeIds(sections: SportsSchedule.Sections, now: Long): Set<String> = (sections.now + sections.upcoming)
        .filter { it.scheduledGame?.league?.level == "College" && it.scheduledGame.usable(now) }
        .flatMap { it.alternatives }
        .map { it.channel.id }
        .toSet()

    private val country = Regex("(?i)^\\s*\\(?(US|USA|UNITED STATES|UK|GB|UNITED KINGDOM)\\)?(?=$|[^A-Z])")
    /**
     * Matches a group that opens with a two- or three-letter code followed by "|" or ":", such as
     * "CA | Sports".
     */
    private val explicitCountry = Regex("(?i)^\\s*\\(?[A-Z]{2,3}\\)?\\s*[|:]")
    private val excluded = Regex("(?i)24\\s*/\\s*7|\\b(?:MOVIES?|CINEMA|(?:TV|MIX) SERIES|VOD|ADULT|XXX)\\b")
    private val sport = Regex("(?i)\\b(?:SPORTS?|NFL|MLB|NBA|WNBA|NHL|NCAAF|NCAAB|NCAAW|NCAA|ESPN[123]?|ESPNU|ESPNEWS|FS1|FS2|FOX SPORTS|BTN|B1G|SEC NETWORK|ACC NETWORK|BIG TEN|CBS SPORTS|CBSSN|GOLF|TENNIS|RACING|F1|FORMULA 1|MOTOGP|NASCAR|INDYCAR|DAZN|UFC|BOXING|WRESTLING|WWE|AEW|FIFA|EPL|PREMIER LEAGUE|SOCCER|FOOTBALL|BASKETBALL|BASEBALL|HOCKEY|CRICKET|RUGBY|VOLLEYBALL|FLO|FLSP|DIRTVISION|MATCHROOM|FANDUEL|BALLY)\\b|ESPN\\+|EXPN\\+|FLOSPORTS|FLORACING")
    // Common college acronyms: NCAAF, FBS, SECN, B1G, etc.
    private val college = Regex("(?i)\\b(?:COLLEGE|COLLEGIATE|NCAA[FBW]?|NCAAF|NCAAB|NCAAM|NCAAW|CFB|FBS|FCS|NAIA|NJCAA|ESPNU|BTN|B1G|BIG TEN|SEC NETWORK|SECN|ACC NETWORK|ACCN)\\b")
    val highSchool = Regex("(?i)\\b(?:NFHS|HIGH[ -]?SCHOOL|PREP SPORTS)\\b")
    /**
     * The name is checked only when the group carries no such code. Group "CA | Sports" with name
     * "US: ESPN" is rejected, while group "Sports" with name "USA ESPN" passes.
     */
    fun allowed(c: Channel) = country.containsMatchIn(c.group) || (!explicitCountry.containsMatchIn(c.group) && country.containsMatchIn(c.name))
    fun college(c: Channel) = allowed(c) && !c.name.trimStart().startsWith('#') && !excluded.containsMatchIn(c.group) &&
        college.containsMatchIn("${c.group} ${c.name}")
    /**
     * excluded is tested on the group only, so a movie word in the name alone does not reject a
     * channel. Any sport, college, minor or high-school keyword in the group or name admits it.
     */
    fun sports(c: Channel) = allowed(c) && !c.name.trimStart().startsWith('#') && !excluded.containsMatchIn(c.group) &&
        (sport.containsMatchIn("${c.group} ${c.name}") || college(c) || SportsFilter.minor.containsMatchIn("${c.group} ${c.name}") ||
            highSchool.containsMatchIn("${c.group} ${c.name}"))
}
