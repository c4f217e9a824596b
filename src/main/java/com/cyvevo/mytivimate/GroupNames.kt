package com.cyvevo.mytivimate

/** Country matching for channel groups and names. */
object GroupNames {

    // A leading US country label; longer words such as "USAA" do not match.
    private val us = Regex("^(?:US|USA|UNITED STATES)(?=$|[^A-Z])", RegexOption.IGNORE_CASE)

    // Accept a bare or parenthesized leading country label, but not an
    // arbitrary channel/call-sign beginning with those two letters.
    private val uk = Regex(
        """(?i)^\s*\(?(?:UK|GB|GBR|UNITED KINGDOM|GREAT BRITAIN)\)?(?=$|[^A-Z])""",
    )

    // Source groups commonly carry a two/three-letter country prefix; an explicit
    // foreign prefix must prevent a broad channel-name UK/GB match from winning.
    private val countryPrefix = Regex("""(?i)^\s*\(?[A-Z]{2,3}\)?\s*[|:]""")

    /**
     * Example: group "FR| News" with name "UK Gold" is false, while group "UK| Sports" is true
     * because the group label is checked first.
     */
    fun ukStation(c: Channel): Boolean {
        // Names starting with '#' are never treated as UK stations.
        if (c.name.trimStart().startsWith('#')) return false
        // A UK group label is sufficient; otherwise the channel name decides,
        // unless the group carries some other country prefix.
        return uk.containsMatchIn(c.group) ||
            (!countryPrefix.containsMatchIn(c.group) && uk.containsMatchIn(c.name))
    }

    /**
     * A US-style query matches only a leading label, so "us" finds "USA Sports" but not "USAA" or
     * "Bus". Any other query is a case-insensitive substring match.
     */
    fun matches(name: String, query: String): Boolean = if (query.trim().uppercase() in setOf("US", "USA", "UNITED STATES")) us.containsMatchIn(name.trim()) else name.contains(query.trim(), true)
}
