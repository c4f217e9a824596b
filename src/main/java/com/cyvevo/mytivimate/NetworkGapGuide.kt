/*
 * Keeps a saved schedule for US channels from one external guide in a store file under the given
 * directory. replace keeps only downloaded programmes whose guide channel some accepted channel
 * was matched to, and saves them under each channel's composite key. rows reads them back,
 * returning nothing when the channel is not accepted or no longer compatible with the stored guide
 * channel. The store opens lazily on first use, so needsRematch touches it first.
 */
package com.cyvevo.mytivimate

import java.io.File
import java.io.IOException

internal class NetworkGapGuide(directory: File) {
    companion object {
        const val ENABLED = "epg_network_gaps"

        const val URL = "https://epgshare01.online/epgshare01/epg_ripper_US2.xml.gz"
        const val ID = "epgshare-us-networks"

        // A store saved under the previous signature is still opened, but
        // flags the guide for one rematch.
        private const val SIGNATURE = "us-network-gaps-v2"

        // Broadcast networks are left out of this guide.
        private val affiliates = setOf(
            "ABC", "CBS", "NBC", "FOX", "PBS", "CW", "MYTV", "MYNETWORKTV",
            "ION", "TELEMUNDO", "UNIVISION",
        )

        /**
         * Accepted channels declare the US as their country, have no "###" name prefix and are not
         * broadcast networks.
         */
        fun accepts(c: Channel): Boolean = EpgRepair.declaredCountry(c) == "us" &&
            !c.name.trimStart().startsWith("###") &&
            EpgRepair.normalized(c.name) !in affiliates

        /**
         * NUL-joined, so a change to any of the four fields gives a new key and loses the saved
         * assignment.
         */
        fun key(c: Channel) = listOf(c.id, c.name, c.epgId, c.group).joinToString("\u0000")
    }

    private var rematch = false
    private val store by lazy {
        SavedGuideStore(File(directory, "us-network-gaps.db")).also {
            // rematch becomes true only when the current signature fails to open and the older one
            // succeeds.
            if (!it.open(SIGNATURE)) {
                rematch = it.open("us-network-gaps-v1")
            }
        }
    }

    fun needsRematch(): Boolean {
        // Forces the lazy store to open so rematch is set before it is read.
        store
        return rematch
    }

    fun rows(c: Channel): List<Programme> {
        if (!accepts(c)) return emptyList()
        val resolved = store.resolved(key(c))
        // Only the first row's guide channel is checked for compatibility.
        return if (resolved.isNotEmpty() && !EpgRepair.compatible(c, resolved.first().channel)) emptyList() else resolved
    }

    @Throws(IOException::class)
    fun replace(
        programmes: List<Programme>,
        channels: List<Channel>,
        matches: Map<String, String>,
        now: Long = System.currentTimeMillis(),
    ) {
        val accepted = channels.filter(Companion::accepts)
        val matchedIds = accepted.mapNotNull { matches[it.id] }.toSet()
        val kept = programmes
            .filter { it.channel in matchedIds }
            .groupBy { it.channel }
            .mapValues { (_, rows) -> rows.distinct().sortedBy(Programme::start) }
        // Throws before anything is written, so the existing saved data stays in place.
        require(kept.isNotEmpty()) { "No matching US network schedules; saved fallback retained" }
        val assignments = accepted.mapNotNull { channel ->
            matches[channel.id]?.let { id -> kept[id]?.let { key(channel) to it } }
        }.toMap()
        // Whole days since the epoch; for example, now = 172,800,000 gives day 2.
        store.replace(SIGNATURE, now / 86_400_000L,
            mapOf(ID to kept), assignments, emptyMap())
        rematch = false
    }

    fun clear() = store.clear()
}
