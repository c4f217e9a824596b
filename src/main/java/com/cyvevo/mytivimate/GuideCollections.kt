/*
 * Builds the channel collections for the guide. static derives fixed sports and college lists,
 * their hierarchy groups and categories from the channels alone. current takes that base map, adds
 * channels named by matches or activeCollege, drops manually excluded ids, and rebuilds the
 * hierarchy groups for affected channels. It then applies manual membership. The returned Index
 * also maps open sports channels by id.
 */
package com.cyvevo.mytivimate

object GuideCollections {
    data class Index(val groups: Map<String, List<Channel>>, val sportsById: Map<String, Channel>)

    fun static(channels: List<Channel>): Map<String, List<Channel>> {
        val sports = channels.filter(GuideSportsGroups::sports)
        val college = channels.filter(GuideSportsGroups::college)
        return mapOf("builtin:sports" to sports, "builtin:college" to college) +
            GuideSportsHierarchy.groups(sports, college, emptyMap()) +
            GuideCategories.build(channels)
    }

    fun current(
        base: Map<String, List<Channel>>,
        channels: List<Channel>,
        matches: Map<String, Set<String>>,
        activeCollege: Set<String>,
        excluded: (String) -> Set<String>,
        added: (String) -> List<String>,
        manualMembership: Boolean = true,
    ): Index {
        val baseSports = base["builtin:sports"].orEmpty().map { it.id }.toHashSet()
        val baseCollege = base["builtin:college"].orEmpty().map { it.id }.toHashSet()
        // A channel enters sports if it was in the base list, or if its id has matches and
        // GuideSportsGroups.allowed accepts it.
        val openSports = channels.filter { it.id in baseSports || (it.id in matches && GuideSportsGroups.allowed(it)) }
        val openCollege = channels.filter { it.id in baseCollege || (it.id in activeCollege && GuideSportsGroups.allowed(it)) }
        // With manualMembership false, exclusions are ignored here and the membership step below
        // is skipped.
        val removedSports = if (manualMembership) excluded("builtin:sports") else emptySet()
        val removedCollege = if (manualMembership) excluded("builtin:college") else emptySet()
        val sports = openSports.filterNot { it.id in removedSports }
        val college = openCollege.filterNot { it.id in removedCollege }
        val groups = base.toMutableMap()
        groups["builtin:sports"] = sports
        groups["builtin:college"] = college
        // With matches keys {a} and activeCollege {b}, affected is {a, b}, and only those channels
        // are regrouped.
        val affected = matches.keys + activeCollege + removedSports + removedCollege
        if (affected.isNotEmpty()) {
            val sportsGroups = GuideSportsHierarchy.groups(
                sports.filter { it.id in affected },
                college.filter { it.id in affected },
                matches,
            )
            sportsGroups.forEach { (id, groupedMatches) ->
                val current = base[id].orEmpty().filterNot { it.id in affected }.map { it.id }.toMutableSet()
                groupedMatches.forEach { current.add(it.id) }
                groups[id] = channels.filter { it.id in current }
            }
        }
        val result = if (manualMembership) {
            GuideCategories.membership(groups, channels, added, excluded)
        } else {
            groups
        }
        // sportsById uses openSports, taken before exclusions, so excluded sports channels can
        // still be found by id.
        return Index(result, openSports.associateBy { it.id })
    }
}
