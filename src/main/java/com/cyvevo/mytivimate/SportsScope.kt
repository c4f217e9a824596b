package com.cyvevo.mytivimate

object SportsScope {
    private val sky = Regex("""(?i)\bSKY(?:\b|SPORT)""")
    /**
     * The US tag must open the station label and be followed by its end or a non-letter, so USHER
     * is rejected.
     */
    private val us = Regex("""(?i)^(?:\(US\)|US|USA|UNITED STATES)(?=$|[^A-Z])""")

    fun allowed(channel: Channel): Boolean = when {
        GroupNames.matches(channel.group, "US") -> true
        sky.containsMatchIn(channel.name) ||
            channel.name.contains("US", true) ||
            channel.name.contains("United States", true) -> {
            // The parsed station label must start with a US tag or carry Sky branding.
            val station = GuideLabel.parse(channel.name).station.trim()
            us.containsMatchIn(station) || sky.containsMatchIn(station)
        }
        else -> false
    }
}
