/*
 * Sorts channels into the guide's built-in category tree and decides which category rows appear.
 * build classifies each channel mainly by FeedCatalog tags, and falls back to regex matches on
 * group and name text when a channel has no catalog info. It fills every root, its "/all" key and
 * its subdivision keys. membership then layers user additions and exclusions onto that map and
 * pushes additions up the parent chain. rows flattens the resulting map into the visible,
 * expandable list, while children, parent and label resolve keys and defer to GuideSportsHierarchy
 * for keys outside names.
 */
package com.cyvevo.mytivimate

import java.util.concurrent.ConcurrentHashMap

object GuideCategories {
    const val GROUPS = "builtin:groups"
    const val PROVIDERS = "builtin:providers"
    const val SHOWS = "builtin:shows"
    const val MOVIES = "builtin:movies"
    const val NEWS = "builtin:news"
    const val KIDS = "builtin:kids"
    const val DAY = "parent:24-7"
    const val DOCS = "builtin:documentaries"
    const val MUSIC = "builtin:music"

    /**
     * Its keys are the roots whose child keys parent and isParent recognise, and build pre-creates
     * every one of them except GROUPS.
     */
    private val names = linkedMapOf(
        GROUPS to "All Groups",
        PROVIDERS to "Providers",
        "builtin:network" to "Network TV",
        "builtin:regional" to "Regional Locals",
        DAY to "24/7",
        MOVIES to "Movies",
        SHOWS to "TV Shows & Entertainment",
        KIDS to "Kids & Cartoons",
        NEWS to "News & Weather",
        DOCS to "Documentaries & Learning",
        MUSIC to "Music",
        "builtin:ppv" to "PPV & Events"
    )

    /**
     * Gives the default display order. "builtin:sports" is listed here but not in names, so its
     * children and parent come only from GuideSportsHierarchy.
     */
    val roots: List<String> = listOf(
        "All channels", GROUPS,
        "Favorites", "Recent", PROVIDERS, "builtin:network", "builtin:regional", "builtin:sports",
        DAY, MOVIES, SHOWS, KIDS, NEWS, DOCS, MUSIC, "builtin:ppv"
    )
    /**
     * Each label becomes a child key through child(), for example MOVIES plus "Sci-Fi & Fantasy"
     * gives "builtin:movies/sci-fi-&-fantasy". The list order is the order in which children lists
     * them.
     */
    private val subdivisions = mapOf(
        "builtin:network" to listOf("ABC", "CBS", "NBC", "FOX", "PBS", "CW", "Other networks"),
        DAY to listOf(
            "Movies", "TV Shows", "Cartoons", "Comedy", "Crime", "Documentaries",
            "Reality", "Sports & Replays", "Music", "Faith & Values", "Mixed collections",
            "Unsorted", "Other"
        ),
        MOVIES to listOf(
            "Actors & Directors", "Franchises", "Action",
            "Adventure", "Comedy", "Crime", "Drama", "Horror", "Sci-Fi & Fantasy",
            "Thriller", "Romance", "Western", "War", "Family", "Holiday", "Premium", "Other"
        ),
        SHOWS to listOf("TV Shows", "Comedy", "Crime", "Reality", "Action & Adventure", "Sci-Fi & Fantasy", "Animation & Anime", "Faith & Values", "Other"),
        KIDS to listOf("Cartoons", "Preschool", "Family", "Other"),
        NEWS to listOf("News", "Weather"),
        DOCS to listOf("Nature", "History", "Science", "Travel", "Food & Home", "Arts & Learning", "True Crime", "Other"),
        MUSIC to listOf("Music videos", "Concerts", "Radio", "Other"),
        "builtin:ppv" to listOf("Sports events", "Other events")
    )
    /**
     * Caches the regexes compiled by has(), so each distinct pattern string is compiled once and
     * then reused.
     */
    private val patterns = ConcurrentHashMap<String, Regex>()

    /**
     * Only lowercases and swaps spaces for dashes, so "Other networks" becomes "other-networks"
     * and symbols such as "&" stay.
     */
    private fun slug(value: String) = value.lowercase().replace(' ', '-')
    fun child(root: String, title: String) = "$root/" + slug(title)
    /**
     * Checks the sports hierarchy first, then takes the first names key followed by "/" as the
     * prefix. For example "builtin:movies/action" gives "builtin:movies", and a root gives null,
     * which ends the generateSequence chains in membership.
     */
    fun parent(key: String) = GuideSportsHierarchy.parent(key) ?: names.keys.firstOrNull { key.startsWith("$it/") }
    fun isParent(key: String) = key in names || GuideSportsHierarchy.isParent(key)
    /**
     * Returns the names title for a root. For a child of a names root it gives "All" for the
     * "/all" key, or the subdivision whose slug matches. Anything else, such as provider or market
     * keys, yields null.
     */
    fun label(key: String) = names[key] ?: parent(key)?.takeIf(names::containsKey)?.let { root -> if (key == "$root/all") "All" else subdivisions[root].orEmpty().firstOrNull { child(root, it) == key } }
    /**
     * Regional children start with "/all", followed by whatever market keys exist in collections,
     * sorted. Other names roots return a fixed list whether or not those keys have channels.
     */
    fun children(key: String, folders: List<String>, collections: Map<String, List<Channel>>) = when (key) {
        GROUPS -> folders
        PROVIDERS -> collections.keys.filter { it.startsWith("$PROVIDERS/") }
        "builtin:regional" -> listOf("$key/all") + collections.keys.filter { it.startsWith("$key/") && it != "$key/all" }.sorted()
        in names -> listOf("$key/all") + subdivisions[key].orEmpty().map { child(key, it) }
        else -> GuideSportsHierarchy.children(key)
    }

    /**
     * Walks the roots depth-first and adds the children of expanded keys in place. The first four
     * roots always lead, then the roots named in order, then any remaining roots in default order,
     * with distinct dropping repeats. For example order = [MOVIES] yields All channels, Groups,
     * Favorites, Recent, Movies, Providers, and so on.
     */
    fun rows(
        expanded: Set<String>,
        folders: List<String>,
        collections: Map<String, List<Channel>>,
        hidden: (String) -> Boolean = { false },
        order: List<String> = roots
    ): List<String> {
        val out = mutableListOf<String>()
        fun add(key: String) {
            if (hidden(key)) return
            // A key with no channels is skipped together with its whole subtree, except for these
            // four fixed entries. Folder children of GROUPS therefore show only if collections has
            // channels for them.
            if (key !in listOf("All channels", GROUPS, "Favorites", "Recent") && collections[key].isNullOrEmpty()) return
            out += key
            if (key in expanded) children(key, folders, collections).forEach(::add)
        }

        (roots.take(4) + order.filter { it in roots.drop(4) } + roots.drop(4)).distinct().forEach(::add)
        return out
    }

    /**
     * Pre-creating empty lists keeps every root, "/all" and subdivision key present even when it
     * ends up empty.
     */
    fun build(channels: List<Channel>): Map<String, List<Channel>> {
        val out = linkedMapOf<String, MutableList<Channel>>()
        (names.keys - GROUPS).forEach { root ->
            (listOf(root, "$root/all") + subdivisions[root].orEmpty().map { child(root, it) }).forEach { out[it] = mutableListOf() }
        }
        // Membership in network, regional and PPV comes from GuideSportsGroups and is reduced to
        // id sets for lookup.
        val broadcast = GuideSportsGroups.broadcastGroups(channels)
        val nationals = broadcast["builtin:network"].orEmpty().mapTo(mutableSetOf()) { it.id }
        val markets = broadcast["builtin:regional"].orEmpty().mapTo(mutableSetOf()) { it.id }
        val ppv = broadcast["builtin:ppv"].orEmpty().mapTo(mutableSetOf()) { it.id }
        channels.forEach { channel ->
            if (channel.name.trimStart().startsWith('#')) return@forEach
            // Joining group and name lets one regex test both, so an adult match in either drops
            // the channel.
            val group = "${channel.group} ${channel.name}"; if (adult.containsMatchIn(group)) return@forEach
            val info = FeedCatalog.info(channel)
            // Documentary by tag, by a documentary group without catalog info (unless the name is news), or by name unless tagged as a show
            val doc = tagged(info, "documentary") || tagged(info, "learning") || (info == null && !news.containsMatchIn(channel.name) && docs.containsMatchIn(channel.group)) || (!tagged(info, "show") && docs.containsMatchIn(channel.name))
            // A channel can land in several roots. Most regex fallbacks apply only when info is
            // null, but news and music also match group text when catalog info exists.
            buildList {
            if (channel.id in nationals) add("builtin:network")
            if (channel.id in markets) add("builtin:regional")
            if (channel.id in ppv) add("builtin:ppv")
            if (GroupHierarchy.isAllDay(group)) add(DAY)
            if (tagged(info, "movies") || (info == null && movies.containsMatchIn(group))) add(MOVIES)
            // A channel that has catalog info but no show or entertainment tag never reaches
            // SHOWS.
            if (tagged(info, "show") || tagged(info, "entertainment")) add(SHOWS) else if (info == null && (shows.containsMatchIn(group) || channel.group.has("\\bCARTOONS?\\b"))) add(SHOWS)
            if (tagged(info, "kids")) add(KIDS)
            if (tagged(info, "news") || news.containsMatchIn(group)) add(NEWS)
            if (doc) add(DOCS)
            if (tagged(info, "music") || music.containsMatchIn(group)) add(MUSIC)
        }.forEach { category ->
            fun add(category: String) {
                // Every category also collects the channel in its "/all" list.
                out.getOrPut(category, ::mutableListOf).add(channel); out.getOrPut("$category/all", ::mutableListOf).add(channel)
                // Network labels come from word matches in the name and can match several, with
                // "Other networks" used when none match. Regional gets none here because markets
                // are added later. For other roots, a label whose test fails is dropped and
                // "Other" is used when none pass; "Other" itself always tests false. For example
                // "Weather" falls to the else branch and checks the "weather" tag, or a WEATHER
                // word when info is null.
                val keys = when (category) {
                    "builtin:network" -> listOf("ABC", "CBS", "NBC", "FOX", "PBS", "CW").filter{channel.name.has("\\b$it\\b")}.ifEmpty{ listOf("Other networks") }
                    "builtin:regional" -> emptyList()
                    "builtin:ppv" -> listOf(if (GuideSportsGroups.sports(channel)) "Sports events" else "Other events")
                    else -> subdivisions[category].orEmpty().filter { label -> when(label){
                        "Movies" -> tagged(info, "movies") || (info == null && movies.containsMatchIn(group))
                        "TV Shows" -> tagged(info, "show") || (info == null && shows.containsMatchIn(group))
                        "Cartoons" -> tagged(info, "cartoon") || (info == null && channel.group.has("\\bCARTOONS?\\b"))
                        "Preschool" -> tagged(info, "preschool") || channel.name.has("\\b(PRESCHOOL|PEPPA|PAW PATROL|BLUEY|COCOMELON)\\b")
                        "Comedy" -> tagged(info, "comedy") || info == null && group.has("\\bCOMEDY\\b")
                        "Crime" -> tagged(info, "crime") || info == null && group.has("\\bCRIME\\b")
                        "Documentaries" -> doc
                        "True Crime" -> tagged(info, "crime")
                        "Food & Home" -> tagged(info, "food") || tagged(info, "diy")
                        "Arts & Learning" -> tagged(info, "learning")
                        "Concerts" -> group.has("\\bCONCERTS?\\b")
                        "Music videos" -> tagged(info, "music-videos") || group.has("\\b(MTV|VH1|VEVO|MUSIC VIDEO)\\b")
                        "Sports & Replays" -> tagged(info, "sports-feed")
                        "Faith & Values" -> tagged(info, "faith")
                        "Mixed collections" -> tagged(info, "mixed")
                        "Unsorted" -> tagged(info, "unverified")
                        "Franchises" -> tagged(info, "franchise")
                        "Actors & Directors" -> tagged(info, "people")
                        "News" -> !group.has("\\bWEATHER\\b"); "Family" -> tagged(info, "family")
                        "Premium" -> group.has("\\b(HBO|SHOWTIME|CINEMAX|STARZ)\\b")
                        "Action & Adventure" -> tagged(info, "action") || tagged(info, "adventure")
                        "Sci-Fi & Fantasy" -> tagged(info, "science-fiction") || tagged(info, "fantasy")
                        "Animation & Anime" -> tagged(info, "cartoon") || tagged(info, "anime")
                        "Other" -> false
                        else -> tagged(info, label.lowercase()) || info == null && group.has("\\b${Regex.escape(label)}\\b")
                    } }.ifEmpty { listOf("Other") }
                }
                // The same channel may be added to a key more than once here, and the final
                // distinctBy removes those repeats.
                keys.forEach { label ->
                    val key = child(category, label)
                    out.getOrPut(key, ::mutableListOf).add(channel)
                }
                }
                add(category)
            }
        }
        // Market keys use the raw group text and are assigned rather than appended.
        channels.filter { it.id in markets }.groupBy { it.group }.forEach { (market, marketChannels) -> out["builtin:regional/market:$market"] = marketChannels.toMutableList() }
        // Keeps the first channel per id within each list, so repeated ids collapse.
        return out.mapValues { it.value.distinctBy(Channel::id) }
    }

    /**
     * Here added(key) supplies extra channel ids and excluded(key) supplies hidden ids. Exclusions
     * are inherited from every ancestor, are cached per key in blocked, and ids absent from
     * visible are ignored.
     */
    fun membership(base: Map<String, List<Channel>>, visible: List<Channel>, added: (String) -> List<String>, excluded: (String) -> Set<String>): Map<String, List<Channel>> {
        val channels = visible.associateBy { it.id }; val blocked = HashMap<String, Set<String>>()
        fun hidden(key: String) = blocked.getOrPut(key) { generateSequence(key, ::parent).flatMap { excluded(it).asSequence() }.toSet() }
        fun okay(key: String, channel: Channel) = channel.id !in hidden(key)
        val out = base.mapValues { (key, items) -> (items + added(key).mapNotNull(channels::get)).distinctBy(Channel::id).filter { okay(key, it) } }.toMutableMap()
        (base.keys.filterNot { it.endsWith("/all") }).forEach { key ->
            val manual = added(key).mapNotNull(channels::get).filter { okay(key, it) }
            if (manual.isEmpty()) return@forEach
            // Manual additions also reach every ancestor and each ancestor's "/all" list, with
            // sports using "builtin:sports-all". For example adding to "builtin:movies/action"
            // also updates "builtin:movies" and "builtin:movies/all". Only the "/all" lists are
            // re-filtered by exclusions.
            generateSequence(key, ::parent).forEach { category ->
                if (category in out) out[category] = (out[category].orEmpty() + manual).distinctBy(Channel::id)
                val group = when (category) { "builtin:sports" -> "builtin:sports-all"; else -> "$category/all" }
                if (group in out) out[group] = (out[group].orEmpty() + manual).distinctBy(Channel::id).filter { okay(group, it) }
            }
        }
        return out
    }

    /**
     * Returns the market name for "builtin:regional/market:" keys and null otherwise.
     */
    fun regionalLabel(key: String) = key.substringAfter("/market:").takeIf { key.startsWith("builtin:regional/market:") }
    /**
     * A channel without catalog info never counts as tagged.
     */
    private fun tagged(info: FeedCatalog.Info?, tag: String) = info?.has(tag) == true
    private fun String.has(pattern: String) = patterns.computeIfAbsent(pattern){Regex(it,RegexOption.IGNORE_CASE)}.containsMatchIn(this)
    /**
     * The inline (?i) and the word boundaries make these fallback patterns match whole words in
     * any letter case.
     */
    private val movies = Regex("(?i)\\b(MOVIES?|CINEMA|FILM|HBO|CINEMAX|SHOWTIME|STARZ|TCM|AMC)\\b")
    private val shows = Regex("(?i)\\b(SHOWS?|SERIES|ENTERTAINMENT|COMEDY|SITCOM|CRIME|REALITY|BRAVO|TBS|TNT|FX|USA NETWORK|HALLMARK|LIFETIME)\\b")
    private val news = Regex("(?i)\\b(NEWS|WEATHER|CNN|MSNBC|CNBC|BLOOMBERG|CSPAN|C-SPAN|ACCUWEATHER)\\b")
    private val docs = Regex("(?i)\\b(DOCUMENTAR(?:Y|IES)|LEARNING|EDUCATIONAL)\\b")
    private val music = Regex("(?i)\\b(MUSIC|MTV|VH1|VEVO|CONCERTS?|RADIO|STINGRAY)\\b")
    private val adult = Regex("(?i)\\b(ADULT|XXX|PORN)\\b")
}
