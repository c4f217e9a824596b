/*
 * Sorts channels into a curated kids catalogue read from a bundled tab-separated resource, then
 * picks and groups them for display. choice() rejects channels whose group does not start with US,
 * USA or UK, and channels with adult words. It then looks the normalised title up among the
 * catalogue aliases and checks that the channel's group fits the entry's kind. recommended() keeps
 * the best-ranked channel per playlist and title and caches that per list instance. groups() and
 * rows() turn channels into category buckets and row labels in the order of names.
 */
package com.cyvevo.mytivimate

import java.lang.ref.WeakReference

object KidsStarter {
    const val LIVE = "kids:live"
    const val EDUCATION = "kids:education"
    const val SCIENCE = "kids:science"
    const val NATURE = "kids:nature"
    const val HISTORY = "kids:history"
    const val PRESCHOOL = "kids:preschool"
    const val CARTOONS = "kids:cartoons"
    const val ADVENTURE = "kids:adventure"
    const val MUSIC = "kids:music"
    const val CREATIVE = "kids:creative"
    const val OTHER = "kids:other"

    enum class Age(val key: String, val label: String) {
        YOUNGER("young", "7 & under"),
        OLDER("older", "8–12")
    }

    val leading = listOf("All channels", "Favorites", "Recent")
    val names = linkedMapOf(
        LIVE to "Live TV",
        EDUCATION to "Education & Learning",
        SCIENCE to "Science & Technology",
        NATURE to "Nature & Animals",
        HISTORY to "History & World",
        PRESCHOOL to "Preschool",
        CARTOONS to "Cartoons & Comedy",
        ADVENTURE to "Adventure & Stories",
        MUSIC to "Songs & Music",
        CREATIVE to "Arts & Creativity",
        OTHER to "Other approved"
    )

    data class Choice(
        val kind: String,
        val title: String,
        val categories: Set<String>,
        val aliases: Set<String>,
        val source: String,
        val ages: Set<Age>,
        val description: String = ""
    )

    // Bundled starter list: blank lines and lines starting with '#' are skipped, each other line is one choice.
    private val choices: List<Choice> by lazy {
        // The resource must exist, or the !! throws; any failed require aborts the whole lazy load
        // on first access.
        KidsStarter::class.java.getResourceAsStream("/kids-starter.tsv")!!.bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith('#') }.map { line ->
                val parts = line.split('\t')
                require(parts.size in 6..7)
                // Columns are kind, title, categories, aliases, source, age keys and an optional
                // description; categories get the "kids:" prefix, and an unknown age key makes
                // single() throw.
                Choice(
                    parts[0],
                    parts[1],
                    parts[2].split(',').map { "kids:$it" }.toSet(),
                    parts[3].split(',').map(String::trim).toSet(),
                    parts[4],
                    parts[5].split(",").map { key -> Age.values().single { age -> age.key == key } }.toSet(),
                    parts.getOrNull(6).orEmpty()
                ).also {
                    // Every category must be a key of names, and kind must be one of the five
                    // kinds choice() handles.
                    require(it.categories.all(names::containsKey))
                    require(it.kind in setOf("network", "oneplay", "show", "netflix", "prime"))
                }
            }.toList()
        }
    }
    /**
     * If two choices share an alias, the later one wins because toMap keeps the last pair.
     */
    private val aliases by lazy { choices.flatMap { c -> c.aliases.map { it to c } }.toMap() }
    /**
     * Channels that match no choice still count as live when they are not all-day or cinema TV
     * shows.
     */
    fun live(c: Channel) = !GroupHierarchy.isAllDay(c.group) && !GroupHierarchy.isAllDay(c.name) && !c.group.contains("CINEMA TV SHOWS", true) && choice(c)?.kind in setOf(null, "network")
    private val market = Regex("(?i)^(?:US|USA|UK)\\b")
    private val adult = Regex("""(?i)\b(?:ADULT|XXX|PORN)\b""")
    /**
     * Removes one trailing EAST, WEST or ENGLISH word or a "+1", so "Nick Jr East" becomes "Nick
     * Jr".
     */
    private val suffix = Regex("""(?i)(?:\s+(?:EAST|WEST|ENGLISH)|\s*\+1)$""")

    fun choice(c: Channel): Choice? {
        if (c.name.trimStart().startsWith('#') || !market.containsMatchIn(c.group) || adult.containsMatchIn("${c.group} ${c.name}")) return null
        val declared = FeedCatalog.title(c.name)
        // The title is normalised again only when a suffix was actually removed.
        val title = suffix.replace(declared, "").let { if (it == declared) declared else FeedCatalog.title(it) }
        return aliases[FeedCatalog.key(title)]?.takeIf {
            // The kind decides which groups may carry the entry; for example, a "oneplay" entry
            // matches only inside a 24/7 ONEPLAY group.
            when (it.kind) {
                "oneplay" -> c.group.contains("24/7 ONEPLAY", true)
                "netflix" -> FeedCatalog.title(c.group).equals("US| NETFLIX ON AIR", true)
                "prime" -> FeedCatalog.title(c.group).equals("US| PRIME", true)
                "show" -> GroupHierarchy.isAllDay(c.group) || GroupHierarchy.isAllDay(c.name) || c.group.contains("CINEMA TV SHOWS", true)
                "network" -> true
                else -> false
            }
        }
    }
    // Score used to pick one channel when several carry the same choice; higher wins.
    private fun rank(c: Channel) = (if (c.group.startsWith("US", true)) 100 else 0) + (if (c.name.contains("4K") || Regex("(?i)\\bRAW\\b").containsMatchIn(c.name)) 20 else 0) + (if (c.name.contains("FHD", true)) 10 else 0) + (if (c.name.contains("HD", true)) 5 else 0)
    /**
     * The cache is keyed on list identity, so an equal but different list recomputes; the weak
     * reference lets the cached list be collected.
     */
    private var source: WeakReference<List<Channel>> = WeakReference(null)
    private var selected: List<Pair<Channel, Choice>> = emptyList()

    // The selection is recomputed only when a different list instance is passed in.
    @Synchronized
    fun recommended(all: List<Channel>, age: Age? = null): List<Channel> {
        if (source.get() !== all) {
            // Keeps one pair per playlist and title: highest rank, then lowest id. In a US group,
            // "Nick FHD" scores 115 because FHD also contains HD, so it beats "Nick HD" at 105.
            // PBS Kids is sorted first, then titles alphabetically.
            selected = all.mapNotNull { c -> choice(c)?.let { c to it } }
                .groupBy { it.first.playlist to it.second.title }
                .map { (_, v) -> v.sortedWith(compareByDescending<Pair<Channel, Choice>> { rank(it.first) }.thenBy { it.first.id }).first() }
                .sortedWith(compareBy<Pair<Channel, Choice>> { if (it.second.title == "PBS Kids") 0 else 1 }.thenBy { it.second.title })
            source = WeakReference(all)
        }
        // With no age, every cached channel is returned.
        return selected.filter { age == null || age in it.second.ages }.map { it.first }
    }

    /**
     * Every key of names is present, possibly empty. A channel can land in LIVE and in its
     * categories at once, while OTHER holds only channels with no choice.
     */
    fun groups(approved: List<Channel>): Map<String, List<Channel>> =
        approved.map { it to choice(it) }.let { known ->
            names.keys.associateWith { key ->
                known.filter { (c, ch) -> when (key) { LIVE -> live(c); OTHER -> ch == null; else -> key in ch?.categories.orEmpty() } }
                    .map { it.first }
                    .sortedWith(compareBy<Channel> { if (choice(it)?.title == "PBS Kids") 0 else 1 }.thenBy { choice(it)?.title ?: it.name })
            }
        }
    /**
     * The fixed leading rows come first, then the labels of non-empty buckets in the order of
     * names.
     */
    fun rows(groups: Map<String, List<Channel>>) = leading + names.keys.filter { !groups[it].isNullOrEmpty() }
}
