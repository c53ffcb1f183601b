package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.Repository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Clock

class CombinedListSyncer(
    private val repository: Repository,
    private val itemsProvider: () -> List<CombinedList>,
    private val config: TagSnapshotBuilder,
    private val cache: MemberMerger,
    private val clock: Clock,
    private val logger: Logger2,
    private val sourceMutex: Mutex,
) {
    /** A member tag to be added to a source, with its optional snapshot bundle. */
    private class PendingTag(val tag: Tag, val extra: PlatformSnapshotBundle? = null)

    /**
     * A list whose source fails to load counts as no match, so one bad entry doesn't stop the
     * search. The first matching list wins.
     */
    private suspend fun findItemFor(source: Source): CombinedList? =
        itemsProvider().firstOrNull { item ->
            item.appliesTo(source.type) && runCatching { item.loadSource().id == source.id }.getOrDefault(false)
        }

    private fun buildListName(tags: List<Tag>): String {
        // Name the list after its most common tag name, falling back to a generic name.
        val counts =
            tags.map { it.name }.filter { it.isNotBlank() }.groupingBy { it }.eachCount()
                .entries.sortedWith(
                    compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key },
                )
        val baseName = counts.firstOrNull()?.key ?: "Combined list"
        val sources =
            tags.map { it.source.source.displayName }.distinct().sorted().joinToString(" + ")
        // Example: names Chill, Chill, Deep on two platforms give "Chill (A + B)". If every name
        // is blank, the base is "Combined list".
        return if (sources.isNotBlank()) "$baseName ($sources)" else baseName
    }

    private fun removalMessage(
        source: Source,
        tag: Tag,
        removedShares: String,
    ): String =
        "Combined list: " +
            "${source.type.name}:${tag.source.id} has removals " +
            "($removedShares); using its last synced state until it syncs on its own"

    private fun logRemoval(
        source: Source,
        tag: Tag,
        removedShares: String,
    ) {
        logger.warn(TAG) { removalMessage(source, tag, removedShares) }
    }

    private fun leftForOwnSyncMessage(
        pending: PendingTag,
        source: Source,
        error: String?,
    ): String =
        "Combined list: " +
            "${pending.tag.name} on ${source.displayName} left for its own sync: $error"

    private fun logLeftForOwnSync(
        pending: PendingTag,
        source: Source,
        error: String?,
    ) {
        logger.warn(TAG) { leftForOwnSyncMessage(pending, source, error) }
    }

    private fun notFoundMessage(
        pending: PendingTag,
        source: Source,
    ): String =
        "Combined list: " +
            "${pending.tag.name} not found on ${source.displayName}; left for its own sync"

    private fun syncingMessage(tag: Tag): String =
        "Combined list: " +
            "${tag.source.source.type.name} is syncing; using its last synced state"

    private fun copyFailureMessage(source: Source, error: Exception): String =
        "Couldn't add found copies on ${source.displayName}: ${error.message}"

    companion object {
        private const val TAG = "CombinedListSyncer"

        /** Groups linked tags by link group, keeping groups that span more than one (source type, source id) pair. */
        fun groupByLinkGroup(list: List<Tag>): Map<Long, List<Tag>> =
            list
                .filter { it.linkGroupId != null }
                .groupBy { it.linkGroupId!! }
                .filterValues { members -> spansMultipleSources(members) }
                .entries
                .sortedBy { it.key }
                .associate { it.key to it.value }

        /**
         * Tags on the same source type and id count once, so a group that lives on a single source
         * is dropped.
         */
        private fun spansMultipleSources(list: List<Tag>): Boolean =
            list.map { it.source.source.type to it.source.source.id }.distinct().size > 1

        /**
         * Matches ids as a multiset, so each fresh item covers only one cached item. Items without
         * a platform id are ignored on both sides, and extra fresh items are never counted.
         * Example: cached ids a, a, b and fresh id a give 2.
         */
        fun countRemovedItems(
            cached: TagSnapshot,
            fresh: TagSnapshot,
        ): Int {
            // Counts cached items with a platform id that have no matching item left in fresh.
            val available =
                fresh.items
                    .filter { it.hasPlatformId }
                    .groupingBy { it.idAtSource }
                    .eachCount()
                    .toMutableMap()
            var missing = 0
            for (item in
                cached.items
                    .filter { it.hasPlatformId }) {
                val remaining = available[item.idAtSource] ?: 0
                if (remaining > 0) {
                    available[item.idAtSource] = remaining - 1
                }
                if (remaining == 0) {
                    missing++
                }
            }
            return missing
        }
    }
}
