/*
 * Builds a word-level trie that maps aliases to teams, then finds the teams named in
 * space-separated text. An alias is indexed only when it maps to exactly one team. An alias shared
 * by several teams is dropped as ambiguous.
 */
package com.cyvevo.mytivimate

class TeamAliasIndex(aliases: Map<String, Set<String>>) {
    private val root = Node()

    init {
        aliases.forEach { (alias, teams) ->
            val team = teams.singleOrNull()
            if (team != null) {
                var node = root
                // Each word of the alias is one trie edge. A later alias with the same words
                // overwrites the team at that node.
                alias.split(' ').forEach { node = node.children.getOrPut(it) { Node() } }
                node.team = team
            }
        }
    }

    // Greedy longest-match scan over the words of the normalized text.
    fun find(normalized: String): Set<String> {
        val words = normalized.split(' ')
        val found = hashSetOf<String>()
        var start = 0
        while (start < words.size) {
            var node = root
            var teamEnd = 0
            var team: String? = null
            // Follows matching words as far as they go and remembers the last node that ends an
            // alias. With "new york" and "new york giants" both indexed, the text "new york giants
            // fan" takes the longer alias, and scanning resumes at "fan".
            for (end in start until words.size) {
                node = node.children[words[end]] ?: break
                node.team?.let {
                    team = it
                    teamEnd = end + 1
                }
            }
            if (team != null) {
                found += team
                start = teamEnd
            } else {
                start++
            }
        }
        return found
    }

    private class Node {
        var team: String? = null
        val children = hashMapOf<String, Node>()
    }
}
