package com.cyvevo.mytivimate

import kotlin.math.max

/** Conservative EPG cataloguing aliases for streams whose names are not EPG IDs. */
object EpgRepair {
    const val LOCALS_URL = "https://epgshare01.online/epgshare01/epg_ripper_US_LOCALS1.xml.gz"
    const val LOCALS_ID = "epgshare-us-locals1"

    private val prefix = Regex("""^(?:[A-Z]{2,3}(?:[ -](?:EN|FR|VIP))?|AT&T|PRIME|VIP|4K|8K)\s*[:|]\s*""")
    private val quality = setOf("HD", "FHD", "UHD", "SD", "4K", "8K", "RAW", "BACKUP", "FEED", "HEVC", "H265", "60FPS", "50FPS", "3840P", "2160P", "1080P", "720P")

    private val stationId = Regex("""^([KW][A-Z]{2,3})(?:-(DT|TV|TDT|LD|CD|D)(\d*))?\.""")
    private val callToken = Regex("""(?<![A-Z0-9])([KW][A-Z]{2,3})(?:[- ]?(?:DT|TV|LD|CD|LP)\d?)?(?![A-Z0-9])""")
    private val nonStation = Regex("""24\s*[/|]\s*7|\b(?:MOVIES?|PPV|VOD)\b""")
    private val network = Regex("""\b(?:ABC|CBS|NBC|FOX|PBS|CW|MYTV|MYNETWORK|MYNET|MNT|IND|INDEPENDENT|TELEMUNDO|UNIVISION|ION)\b""")
    private val explicitStation = Regex("""\b[KW][A-Z]{2,3}-(?:DT|TV|LD|CD)\b""")
    private val subchannel = Regex("""\b[KW][A-Z]{2,3}-(?:DT|TV|TDT|LD|CD)[ .-]?(?:[2-9]|1[0-9])""")
    private val exactSubchannel = Regex("""(?<![A-Z0-9])([KW][A-Z]{2,3}-(?:TDT|DT|TV|LD|CD|D)\d+)(?![A-Z0-9])""")
    /**
     * Matches only a "-D" that is followed by trailing digits, so a bare "-D" suffix is left
     * unchanged.
     */
    private val shortDigital = Regex("""-D(?=\d+$)""")
    private fun service(value: String): String = value.replace(shortDigital, "-DT")
    private val excludedCalls = setOf("WWE", "WNBA", "WPT", "WAR", "WILD", "KIDS", "WEST", "WORLD", "KBS", "WOW", "WSJ", "KTV")

    // Human service names that do not contain the EPG ID token.
    private val serviceAliases = mapOf(
        "awealthofentertainment.us" to "A Wealth of Entertainment",
        "aspiretv.us" to "AspireTV",
        "abcnewslive.us" to "ABC News Live",
        "espnews.hd.us2" to "ESPN News",
    )

    /** Names such as "US: NBC CNBC" where an NBC prefix decorates a separate service. */
    private val decoratedNbcService = Regex("""(?i)^US:\s*NBC (?:SPORTS\b|CNBC\b|MS NOW\b|GOLF CHANNEL\b)""")

    /** Routing suffixes such as "(H)" or "(PC)" after a service name. */
    private val routingDecoration = Regex("""(?i)\s+\((?:H|D|A|PC)\)(?=\s|$)""")
    private val redundantNbc = Regex("""(?i)^(US:\s*)NBC (?=(?:CNBC|MS NOW|GOLF CHANNEL)(?:\s|$))""")
    private val espnPlus = Regex("""(?i)(?<![A-Z0-9])ESPN\s*(?:\+|PLUS(?![A-Z]))""")
    private val espnIdentity = Regex("""(?i)(?<![A-Z0-9])ESPN""")

    /**
     * "US: NBC CNBC (H)" also yields "US: CNBC", so the decorated name can match the plain
     * service.
     */
    private fun identityNames(c: Channel): List<String> =
        if (!decoratedNbcService.containsMatchIn(c.name)) listOf(c.epgId, c.name) else
            listOf(c.epgId, c.name, c.name.replace(routingDecoration, "").replace(redundantNbc, "$1"))

    private fun upper(s: String) = s.uppercase(java.util.Locale.ROOT)

    /** Country codes recognised in name prefixes and ID suffixes. */
    private val countries = setOf(
        "us", "uk", "ca", "fr", "de", "nl", "es", "it", "au", "nz", "pl", "br", "ar", "mx",
        "be", "pt", "ie", "in", "za", "dk", "se", "no", "fi", "ch", "at", "tr", "gr", "ro",
        "hu", "cz", "sk",
    )
    private fun countryPrefix(value: String): String? {
        // Takes the first word before ':' or '|', as in "US: CNN" giving "us". A name with no
        // separator yields its own first word, which usually is no country.
        val code = value.trim().substringBefore(':').substringBefore('|').trim().substringBefore(' ').lowercase(java.util.Locale.ROOT)
        return when (code) {
            "gb" -> "uk"
            "usa" -> "us"
            else -> code.takeIf(countries::contains)
        }
    }

    /**
     * Country carried as the final identifier component, ignoring trailing
     * digits (for example "us" in "espnews.hd.us2").
     */
    private fun idCountry(id: String): String? {
        // "espnews.hd.us2" gives "us". Text after an underscore in the last component is ignored.
        val suffix = id.substringAfterLast('.').substringBefore('_').dropLastWhile { it.isDigit() }.lowercase(java.util.Locale.ROOT)
        return when (suffix) {
            "gb" -> "uk"
            else -> suffix.takeIf(countries::contains)
        }
    }

    /** Country declared by the channel name's prefix, falling back to its group. */
    internal fun declaredCountry(c: Channel): String? =
        countryPrefix(c.name) ?: countryPrefix(c.group)

    /**
     * Whether the EPG [id] (with its directory [labels]) may describe [c].
     * ESPN+ and plain ESPN services are kept apart, exact subchannels must
     * agree, a matching call sign is accepted, and otherwise a country declared
     * by the channel must agree with the one carried by the ID or its labels.
     */
    fun compatible(c: Channel, id: String, labels: List<String> = emptyList()): Boolean {
        // An ID equal to the channel's own EPG ID, ignoring case, skips every other check.
        if (id.equals(c.epgId, true)) return true

        val allEspnPlus = listOf(c.name, c.epgId).any(espnPlus::containsMatchIn)
        val globalEspnPlus = (labels + id).any(espnPlus::containsMatchIn)
        val providerEspn = (labels + id).any(espnIdentity::containsMatchIn)
        val localEspn = listOf(c.name, c.epgId).any(espnIdentity::containsMatchIn)
        // ESPN+ and plain ESPN are kept apart both ways. A channel named ESPN+ rejects an ESPN ID
        // without the plus, and an ESPN+ ID rejects a plain ESPN channel.
        if (allEspnPlus && providerEspn && !globalEspnPlus ||
            globalEspnPlus && localEspn && !allEspnPlus
        ) return false

        val available = exactSubchannel.findAll(upper(c.name + " " + c.epgId))
            .map { service(it.groupValues[1]) }.toSet()
        if (available.isNotEmpty()) {
            val requested = exactSubchannel.matchEntire(upper(id.substringBefore('.')))
                ?.groupValues?.get(1)
                ?.let(::service)
            // More than one subchannel on the channel is always rejected. With one, the ID part
            // before its first dot must name that same subchannel, so "WXYZ-D3" equals "WXYZ-DT3".
            if (available.size != 1 ||
                requested != available.single()
            ) return false
        }
        val requested = stationId.find(upper(id))?.groupValues?.get(1)
        // Accepts when the ID's leading call sign, as in "WXYZ-DT.us", appears as a standalone
        // token in the channel name or ID. This skips the country check.
        if (requested != null && callToken.findAll(upper(c.name + " " + c.epgId)).any { it.groupValues[1] == requested }) return true
        // A channel that declares no country accepts any ID that got this far.
        val declared = declaredCountry(c) ?: return true
        val suffix = idCountry(id) ?: run {
            val hints = labels.mapNotNull(::countryPrefix).distinct()
            // Labels settle the country only when they agree on exactly one. No hint or
            // conflicting hints accept the ID.
            hints.singleOrNull() ?: return true
        }
        return declared == suffix
    }

    /** Stable ASCII matching form of a provider service name.
     * For example, "US : CNN" -> "CNN" and "US: WKAQ MEGA TV" -> "WKAQMEGATV". */
    fun normalized(s: String): String {
        // Non-ASCII characters are dropped; a country/provider prefix is removed,
        // quality tokens are skipped and the remaining words are joined.
        val ascii = buildString { for (c in s) if (c.code < 128) append(c) }
        // The prefix is stripped only when a ':' or '|' separator is present, so a bare "VIP CNN"
        // keeps VIP.
        val clean = upper(ascii).trim().let { if (':' in it || '|' in it) it.replace(prefix, "") else it }
        return buildString(clean.length) {
            var i = 0
            while (i < clean.length) {
                if (!clean[i].isLatin()) { i++; continue }
                val start = i
                while (i < clean.length && clean[i].isLatin()) i++
                val token = clean.substring(start, i)
                // Whole tokens found in quality are dropped, so "CNN HD" gives "CNN". Underscores
                // inside kept tokens are removed.
                if (token !in quality) for (offset in start until i) {
                    if (clean[offset] != '_') append(clean[offset])
                }
            }
        }
    }

    private fun Char.isLatin() = this in 'A'..'Z' || this in '0'..'9' || this == '_'

    /** Programmes from [preferred], plus rows of [fallback] that overlap none of them.
     * The result is sorted by start time. */
    fun merge(preferred: List<Programme>, fallback: List<Programme>): List<Programme> {
        if (preferred.isEmpty()) return fallback; if (fallback.isEmpty()) return preferred
        val coverage = preferred.sortedBy { it.start }
        var high = Long.MIN_VALUE
        val maxEnds = LongArray(coverage.size)
        for (index in coverage.indices) { high = max(high, coverage[index].end); maxEnds[index] = high }
        // maxEnds[i] is the latest end among the first i+1 preferred rows, so one lookup answers
        // whether any earlier-starting row still runs past a fallback start.
        val kept = fallback.filter { row ->
            var lo = 0; var hi = coverage.size; while (lo < hi) { val mid = (lo + hi) / 2; if (coverage[mid].start < row.end) lo = mid + 1 else hi = mid }
            // Touching edges are not overlaps: a preferred end equal to the fallback start still
            // keeps the row.
            lo == 0 || maxEnds[lo - 1] <= row.start
        }
        // distinct removes rows equal to a preferred row before the final sort.
        return (coverage + kept).distinct().sortedBy { it.start }
    }

    /** Index of EPG directory IDs used to match playlist channels. */
    class Matcher(
        val directory: Map<String, List<String>>,
        private val locals: Boolean = false,
        private val available: Set<String>? = null,
    ) {
        private val normalizedValues = HashMap<String, String>()

        /** Caches normalised names, up to a fixed number of entries. */
        private fun normal(value: String): String =
            normalizedValues[value] ?: normalized(value).also {
                // Past 131072 entries, values are still normalised but no longer stored.
                if (normalizedValues.size < 131072) normalizedValues[value] = it
            }
        private val names = HashMap<String, MutableSet<String>>()
        private val lowerIds = HashMap<String, MutableSet<String>>()
        private val calls = HashMap<String, MutableSet<String>>()
        private val subchannels = HashMap<String, MutableSet<String>>()
        private val ranks = HashMap<String, Int>()

        init {
            for ((externalId, trusted) in directory) {
                // IDs outside available are never indexed, so they can never be candidates or
                // matches.
                if (available != null && externalId !in available) continue
                lowerIds.getOrPut(externalId.lowercase(java.util.Locale.ROOT)) { mutableSetOf() }.add(externalId)
                exactSubchannel.matchEntire(upper(externalId.substringBefore('.')))?.let {
                    subchannels.getOrPut(service(it.groupValues[1])) { mutableSetOf() }.add(externalId)
                }
                // The ID itself, its directory names and any known service alias.
                val provided = listOf(externalId) + trusted
                val aliased = listOfNotNull(serviceAliases[externalId.lowercase(java.util.Locale.ROOT)])
                for (alias in provided + aliased) {
                    val key = normal(alias).takeIf { it.isNotEmpty() } ?: continue
                    names.getOrPut(key) { mutableSetOf() }.add(externalId)
                }
                val parsed = stationId.find(upper(externalId))
                // Only base stations, with no subchannel digit or digit 1, are indexed by call
                // sign, so call-sign lookups never yield a numbered subchannel.
                if (parsed != null && parsed.groupValues[3].let { it.isEmpty() || it == "1" }) {
                    calls.getOrPut(parsed.groupValues[1]) { mutableSetOf() }.add(externalId)
                    // Low-power and class-A forms rank 1, so match prefers a full-power ID for the
                    // same call sign.
                    ranks[externalId] = if (parsed.groupValues[2] in setOf("LD", "CD", "D")) 1 else 0
                }
            }
        }

        /** IDs sharing an ID, name, call sign or subchannel with the channel. */
        fun candidates(c: Channel): Set<String> = buildSet {
            lowerIds[c.epgId.lowercase(java.util.Locale.ROOT)]?.let { addAll(it) }
            identityNames(c).forEach { name -> names[normal(name)]?.let { addAll(it) } }
            callToken.findAll(upper(c.epgId + " " + c.name)).forEach { m -> calls[m.groupValues[1]]?.let { addAll(it) } }
            exactSubchannel.findAll(upper(c.epgId + " " + c.name)).forEach { m -> subchannels[service(m.groupValues[1])]?.let { addAll(it) } }
        }

        /** The single compatible ID carrying this name, narrowed by the
         * country prefix of the channel name when several remain. */
        private fun nameMatch(value: String, c: Channel, availableIds: Set<String>?): String? {
            val values = names[normal(value)].orEmpty().filter { externalId ->
                (availableIds == null || externalId in availableIds) &&
                    compatible(c, externalId, directory[externalId].orEmpty())
            }

            nameMatchUnique(values)?.let { return it }

            // Keep only IDs whose last component is the country of the name's prefix.
            val prefix = upper(c.name).substringBefore(':').substringBefore('|').trim().substringBefore(' ')
            val generic = when (prefix) {
                "USA" -> "us"
                "GB" -> "uk"
                "AT&T" -> if (Regex("^US\\s*[:|]", RegexOption.IGNORE_CASE).containsMatchIn(c.group.trim())) "us" else return null
                "US" -> "us"; "UK" -> "uk"; "CA" -> "ca"; "FR" -> "fr"; "DE" -> "de"
                "NL" -> "nl"; "ES" -> "es"; "IT" -> "it"; "AU" -> "au"; "NZ" -> "nz"
                "PL" -> "pl"; "BR" -> "br"; "AR" -> "ar"; "MX" -> "mx"
                else -> return null
            }
            // The last component must equal the code exactly. Unlike idCountry, a trailing digit
            // here, as in "us2", prevents a match.
            val scoped = values.filter { it.substringAfterLast('.').equals(generic, true) }
            return nameMatchUnique(scoped)
        }

        /** The first ID when all IDs are equal apart from case, else null. */
        private fun nameMatchUnique(collection: Collection<String>): String? =
            collection.firstOrNull()?.takeIf { collection.map { id -> id.lowercase(java.util.Locale.ROOT) }.distinct().size == 1 }

        fun match(c: Channel, availableIds: Set<String>? = available): String? {
            if (c.epgId in directory && (availableIds == null || c.epgId in availableIds)) return c.epgId
            lowerIds[c.epgId.lowercase(java.util.Locale.ROOT)]?.firstOrNull { availableIds == null || it in availableIds }?.let { return it }
            for (alias in identityNames(c)) nameMatch(alias, c, availableIds)?.let { return it }

            val label = upper(c.name)
            val full = upper(c.epgId + " " + c.name)
            // Round-the-clock, movie, PPV and VOD names never fall through to subchannel or
            // call-sign matching.
            if (nonStation.containsMatchIn(label)) return null

            val services = exactSubchannel.findAll(full).map { service(it.groupValues[1]) }.toSet()
            if (services.isNotEmpty()) {
                if (services.size != 1) return null
                // An exact subchannel is matched only when a single allowed ID carries it.
                // Ambiguity returns null rather than a base station.
                return subchannels[services.single()].orEmpty()
                    .filter { availableIds == null || it in availableIds }.singleOrNull()
            }

            // Fall back to a broadcast call sign only for network or station-like
            // names; subchannel forms without an exact match return null.
            if (!network.containsMatchIn(label) && !explicitStation.containsMatchIn(label) &&
                calls[normal(label)] == null) return null
            if (subchannel.containsMatchIn(full)) return null
            // Words such as WWE look like call signs and are dropped. Tokens with no allowed
            // indexed ID are also dropped.
            val tokens = callToken.findAll(full).map { it.groupValues[1] }
                .filter { it !in excludedCalls && calls[it].orEmpty().any { id -> availableIds == null || id in availableIds } }
                .toSet()
            // The name must point at exactly one call sign; two distinct ones return null.
            if (tokens.size != 1) return null
            return calls[tokens.single()].orEmpty()
                .filter { availableIds == null || it in availableIds }.minWithOrNull(compareBy { ranks[it] ?: 0 })
        }
    }
}
