/*
 * Matches channels against catalogs read from bundled tab-separated resources and returns
 * descriptive Info for known all-day feeds, networks and shows. title() strips decoration,
 * provider prefixes, quality tags and 24/7 markers, and key() reduces the result to a lookup key.
 * info() sorts each group into a kind once and caches it. It then tries the reviewed, collection,
 * network and show tables in that order and returns the first hit. Each table is read only on
 * first use.
 */
package com.cyvevo.mytivimate

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

object FeedCatalog {
    data class Info(val title: String, val tags: Set<String>, val description: String, val sources: String) {
        fun has(tag: String) = tag in tags
    }

    /**
     * Removes runs of the listed decorative characters before any other cleanup.
     */
    private val decoration = Regex("[\u1d3f\u1d2c\u1d42\u1d34\u1d30\u1d41\u2c7d\u1d35\u1d3e\u2076\u2070\u1da0\u1d56\u02e2\u00b3\u2078\u2074\u2070\u1d3e\u25c9]+")
    /**
     * Matches a two- or three-letter code or a named provider, then a colon, at the start of the
     * name.
     */
    private val prefix = Regex("(?i)^(?:[A-Z]{2,3}|AT&T|PRIME|VIP|TUBI|PLUTO|ROKU):[ :]*")
    private val dayPrefix = Regex("(?i)^24\\s*[/x×-]\\s*7\\s*:?\\s*")
    private val daySuffix = Regex("(?i)\\s+24\\s*[/x×-]\\s*7\\s*$")
    private val oneplay = Regex("(?i)^ONEPLAY\\s*(?:-\\s*)?")
    private val quality = Regex("(?i)(?:\\s+(?:4K|8K|UHD|FHD|HD|RAW|HEVC|SD))+$")
    private val stationSuffix = Regex("(?i)(?:\\s*(?:\\+1)|\\s+(?:EAST|WEST|ENGLISH))+$")
    private val nonAlphanumeric = Regex("[^a-z0-9]")

    /**
     * Non-ASCII input is NFKD-normalized with combining marks dropped, so "Café" becomes "Cafe".
     * Then "&" becomes "and" and everything except a-z and 0-9 is removed, so "AT&T Plus" becomes
     * "atandtplus".
     */
    internal fun key(value: String): String {
        val searchable = if (value.any { it.code >= 128 }) {
            Normalizer.normalize(value, Normalizer.Form.NFKD).replace(marks, "")
        } else value
        return searchable.lowercase().replace("&", "and").replace(nonAlphanumeric, "")
    }

    private val marks = Regex("\\p{M}+")

    /**
     * Order matters: "24/7: Friends HD" loses " HD" to quality, then "24/7: " to dayPrefix,
     * leaving "Friends". "US: CNN HD" loses "US: " and then " HD", leaving "CNN".
     */
    fun title(name: String): String {
        val naming = prefix.replace(name.replace(decoration, ""), "").trim()
        val withoutQuality = quality.replace(naming, "")
        return daySuffix.replace(oneplay.replace(dayPrefix.replace(withoutQuality, ""), ""), "").trim()
    }

    private val shows by lazy { read("feed-catalog.tsv") }
    private val networks by lazy { read("network-catalog.tsv") }
    private val collections by lazy { read("feed-collections.tsv") }
    private val reviewed by lazy { read("feed-reviewed.tsv") }
    private val fastGroup = Regex("(?i)\\b(AT&T|PRIME|ROKU|TUBI)\\b")
    private val childrenContext = Regex("(?i)\\b(CARTOONS?|KIDS|CHILDREN|ONEPLAY)\\b")
    private val eventGroup = Regex("(?i)\\b(SPORTS?|NFL|NBA|NHL|MLB|NCAA[BFMW]?|ESPN|BTN|FLO|DAZN|DIRTVISION|FIFA|RACING|UFC|PPV|BOXING|TENNIS|GOLF)\\b")
    /**
     * Caches group name to kind: 0 plain, 1 all-day, 2 provider, 3 event. It is a concurrent map,
     * so info() can run on several threads at once.
     */
    private val groupKinds = ConcurrentHashMap<String, Int>()

    /**
     * A missing resource gives an empty map. Blank and '#' lines are skipped, and any row without
     * exactly five tab fields throws. For duplicate keys the later row wins, and empty tags are
     * dropped.
     */
    private fun read(resource: String): Map<String, Info> =
        FeedCatalog::class.java.getResourceAsStream("/$resource")
            ?.bufferedReader()?.useLines { lines ->
                lines.filter { it.isNotBlank() && !it.startsWith('#') }.associate { line ->
                    val values = line.split('\t')
                    require(values.size == 5) { "Malformed feed catalog" }
                    values[0] to Info(values[1], values[2].split(',').filter { it.isNotEmpty() }.toSet(), values[3], values[4])
                }
            }.orEmpty()

    /**
     * The first match wins, so "UK ONEPLAY" gives "oneplay".
     */
    private fun scope(group: String) = when {
        group.contains("MOVIES/ACTORS", true) -> "movies"
        group.contains("ONEPLAY", true) -> "oneplay"
        group.contains("24/7 PPV", true) -> "ppv"
        group.startsWith("UK", true) -> "uk"
        else -> "series"
    }

    fun info(channel: Channel): Info? {
        if (channel.name.trimStart().startsWith('#')) return null
        val kind = groupKinds.computeIfAbsent(channel.group) { name ->
            when {
                GroupHierarchy.isAllDay(name) -> 1
                fastGroup.containsMatchIn(name) -> 2
                eventGroup.containsMatchIn(name) -> 3
                else -> 0
            }
        }
        // In event groups, only channels whose own name carries a 24/7 marker go on.
        if (kind == 3 && !(channel.name.contains("24") && GroupHierarchy.isAllDay(channel.name))) return null
        val channelName = title(channel.name)
        val key = key(channelName)
        val allDay = kind == 1 || GroupHierarchy.isAllDay(channel.name)
        if (allDay) {
            // Reviewed entries override collections, and scoped keys are tried before "all:".
            reviewed["${scope(channel.group)}:$key"]?.let { return it }
            collections["${scope(channel.group)}:$key"]?.let { return it }
            collections["all:$key"]?.let { return it }
        }
        if (kind == 3) return null
        // Strips +1, EAST, WEST and ENGLISH suffixes and then quality tags, so "CNN East HD" is
        // looked up as "cnn".
        val station = quality.replace(stationSuffix.replace(channelName, ""), "")
        networks[key(station)]?.let { return it }
        // The show table applies only to provider groups or all-day channels.
        if (kind != 2 && !allDay) return null
        val show = shows[key] ?: return null
        // Shows tagged kids-context match only inside a children group.
        if (show.has("kids-context") && !childrenContext.containsMatchIn(channel.group)) return null
        return show
    }

    fun children(channel: Channel) = info(channel)?.has("kids") == true
}
