/*
 * Decides whether a channel carries a scheduled college game by recognising two kinds of channel
 * name: numbered league slots such as "NCAAF 3: ESPN" and national "US: …" channels. Names reduce
 * to a canonical broadcaster code, and both that lookup and each channel's parsed relay are
 * memoised in bounded, lock-guarded maps. matches then requires the slot prefix to fit the game's
 * league and one of the game's networks to share the channel's code.
 */
package com.cyvevo.mytivimate

import java.text.Normalizer

object CollegeNetworkFeeds {
    const val NOTE = "Scheduled broadcaster · feed unverified"

    /**
     * Group 1 is the league prefix and group 2 the broadcaster text after ':' or '|'.
     */
    private val slot = Regex("""(?i)^\s*(NCAAFB?|CFB|NCAA[BM]|NCAAMB|NCAAWB?|CBB|WCBB)\s*\d+\s*[:|]\s*(.+)$""")
    private val national = Regex("""(?i)^(?:US|USA)\s*[:|]\s*(.+)$""")
    /**
     * Strips trailing tags, so "ESPN HD" becomes "ESPN" before lookup.
     */
    private val quality = Regex("""(?:\s+(?:USA|HD|FHD|UHD|4K|RAW))+$""")
    private val nonWord = Regex("""[^A-Z0-9+]""")
    /**
     * National channels naming these networks are rejected, so "US: NBC" is not a relay.
     */
    private val affiliates = setOf("ABC", "CBS", "FOX", "NBC", "CW")
    private val football = setOf("NCAAF", "NCAAFB", "CFB")

    private data class Relay(val network: String?, val prefix: String?)

    /**
     * Access order with this override evicts the least recently used name once more than 256 are
     * held.
     */
    private val relays = object : LinkedHashMap<String, Relay>(128, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Relay>?) = size > 256
    }
    private val networks = object : LinkedHashMap<String, String?>(64, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String?>?) = size > 128
    }

    private fun network(name: String) = synchronized(networks) {
        // The containsKey check caches unknown names too, since their stored value is null.
        if (!networks.containsKey(name)) networks[name] = networkName(name)
        networks[name]
    }

    // Canonical broadcaster code for a channel or listing name, or null when unknown.
    private fun networkName(name: String) = when (val key = quality.replace(
        Normalizer.normalize(name, Normalizer.Form.NFKC).uppercase().trim(), "")
        .replace(nonWord, "")) {
        "ESPN", "ESPNU", "ESPN2" -> key
        "FS1", "FOXSPORTS1" -> "FS1"
        "FS2", "FOXSPORTS2" -> "FS2"
        "ACCNETWORK", "ACCN" -> "ACCN"
        "SECNETWORK", "SECN" -> "SECN"
        "BTN", "B1G", "BIGTENNETWORK" -> "BTN"
        "CBSSN", "CBSSPORTSNETWORK" -> "CBSSN"
        "CW", "THECW" -> "CW"
        "USA", "USANET", "USANETWORK" -> "USA"
        "ABC", "NBC", "CBS", "FOX", "TNT", "TBS", "TRUTV" -> key
        else -> null
    }

    /**
     * Returns the broadcaster text of a slot channel only when it maps to a known code.
     */
    fun collegeRelayName(name: String) = slot.matchEntire(name)?.groupValues?.get(2)
        ?.takeIf { network(it) != null }

    private fun nationalNetwork(name: String) = national.matchEntire(name.trim())
        ?.groupValues?.get(1)?.let(::network)?.takeUnless(affiliates::contains)

    /**
     * A name that is not a slot gets a null prefix and may still match as a national channel.
     */
    private fun relay(name: String) = synchronized(relays) {
        relays[name] ?: slot.matchEntire(name).let {
            if (it == null) Relay(nationalNetwork(name), null)
            else Relay(it.groupValues[2].let(::network), it.groupValues[1].uppercase())
        }.also { relays[name] = it }
    }

    fun isRelay(channel: Channel) = relay(channel.name).network != null

    fun matches(game: ScheduledGame, channel: Channel): Boolean {
        if (game.league.level != "College" || !game.timeKnown) return false
        val relay = relay(channel.name)
        // A slot of "NCAAF 1: FS1" with a CBB game fails the football check, because the prefix is
        // in football while the league is not CFB.
        val network = if (relay.prefix == null) relay.network else when {
            game.league !in setOf(
                GameLeague.CFB, GameLeague.CBB, GameLeague.WCBB) -> return false
            (relay.prefix in football) != (game.league == GameLeague.CFB) -> return false
            relay.prefix in setOf("NCAAW", "NCAAWB", "WCBB")
                && game.league != GameLeague.WCBB -> return false
            relay.prefix in setOf("NCAAM", "NCAAMB")
                && game.league != GameLeague.CBB -> return false
            else -> relay.network
        }
        // Each listed game network is normalised the same way before comparing codes.
        return network != null && game.networks.any { CollegeNetworkFeeds.network(it) == network }
            && SportsScope.allowed(channel)
    }
}
