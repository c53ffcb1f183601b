package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.SourceInfoRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SyncProcessorHelpers
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.domain.sync.review.ListSyncContext
import com.velnoro.domain.sync.review.SyncReviewPlanner
import com.velnoro.p3.domain.platformlist.PlatformListCatalog
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.time.Clock

@OptIn(kotlin.time.ExperimentalTime::class)
class CombinedListSyncer(
    private val sourceInfoRepository: SourceInfoRepository,
    private val snapshotStore: TagSnapshotStore,
    private val snapshotBuilder: TagSnapshotBuilder,
    private val cache: MemberMerger,
    private val clock: Clock,
    private val logger: Logger2
) {
    /** A tag together with the platform data fetched for it, if any. */
    private class PendingTag(
        val tag: Tag,
        val extra: PlatformSnapshotBundle? = null
    )

    /**
     * Reports how many matched tracks the fetched platform snapshot would remove. When any would
     * be removed, the fetch is treated as unavailable.
     */
    private suspend fun reportPlatformRemovals(
        tag: Tag,
        fetch: MemberMerger.PlatformFetch,
        report: (String) -> Unit
    ): MemberMerger.PlatformFetch {
        /**
         * Only a fetched result that has both a bundle and a snapshot is checked; anything else is
         * returned as is.
         */
        if (fetch !is MemberMerger.PlatformFetch.Fetched) return fetch
        val platform = fetch.bundle ?: return fetch
        val snapshot = platform.snapshot ?: return fetch

        /**
         * With no stored snapshot there is nothing to compare against, so the fetch passes
         * through.
         */
        val current = snapshotStore.fetchSnapshot(tag.source.source, tag.source.id)
            ?: return fetch
        val removedCount = countRemovedItems(current, snapshot)
        if (removedCount == 0) return fetch

        // Counts only the tracks that have a platform ID.
        val currentMatched = current.items.count { it.hasPlatformId }
        report("$removedCount of $currentMatched tracks would be removed on the platform")
        /**
         * Any removal at all blocks the fetch. For example, if 2 of 10 matched tracks would go,
         * the report says "2 of 10" and the platform data is dropped.
         */
        return MemberMerger.PlatformFetch.Unavailable
    }

    /**
     * Looks up the tag's platform data through the list's backend and releases the list
     * afterwards. A list that isn't open yields no platform data.
     */
    private suspend fun pushTagToPlatform(
        list: CombinedList,
        tag: Tag
    ): MemberMerger.PlatformFetch {
        if (!list.isOpen()) {
            logger.verbose(
                tag = "CombinedListSyncer"
            ) { syncingMessage(tag) }
            return MemberMerger.PlatformFetch.Unavailable
        }
        try {
            val lookup = SyncProcessorHelpers.lookup(tag.source.id, tag.source.source, list.backend())
            return when (lookup) {
                is SyncProcessorHelpers.LookupResult.Found -> {
                    MemberMerger.PlatformFetch.Fetched(lookup.bundle)
                }

                // A missing tag and a failed lookup are treated the same, and the failure detail
                // is not kept.
                SyncProcessorHelpers.LookupResult.Missing,
                is SyncProcessorHelpers.LookupResult.Failed -> {
                    MemberMerger.PlatformFetch.Unavailable
                }
            }
        } finally {
            // Runs whether the lookup returns or throws. A closed list returns before the try, so
            // only an open list is released.
            list.release()
        }
    }

    /**
     * Builds the review hook for the tag, or null when there is no list.
     */
    private fun createReviewHook(
        list: CombinedList?,
        tag: Tag
    ): (
        suspend (
            desired: TagSnapshot,
            remote: TagSnapshot,
            platform: PlatformSnapshotBundle
        ) -> Pair<SyncReviewPlanner, ListSyncContext>
    )? {
        list ?: return null
        return ReviewPairing(list, tag)
    }

    /** Whether the source is supported and its stored info marks it as active. */
    private suspend fun isSourceActive(source: Source): Boolean {
        if (!PlatformListCatalog.isSupported(source)) {
            return false
        }
        val info = sourceInfoRepository.get(source.id)
        // A source with no stored info counts as inactive.
        return info?.status == SourceStatus.Active
    }

    /** Whether the list backend for the tag's source already holds the tag. */
    private suspend fun isListedOnPlatform(tag: Tag): Boolean {
        val list = findItemFor(tag.source.source) ?: return false
        return list.backend().listIds().contains(tag.source.id)
    }

    /**
     * Fills in platform IDs for snapshot items that have a track ID but no platform ID yet.
     * Failures while looking them up are logged and leave the snapshot unchanged.
     */
    private suspend fun withPlatformIds(source: Source, snapshot: TagSnapshot): TagSnapshot {
        if (source is Source.Tangle) {
            return snapshot
        }
        val trackIds = snapshot.items
            .filter { !it.hasPlatformId }
            .mapNotNull { it.trackId }
            .distinct()
        if (trackIds.isEmpty()) {
            return snapshot
        }
        val platformIds = try {
            // If there is no list for the source, the map is empty and the snapshot is returned
            // unchanged.
            findItemFor(source)?.backend()?.platformIds(trackIds) ?: emptyMap()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops here instead of being logged
            // as a failed lookup.
            if (e is CancellationException) {
                throw e
            }
            logger.warn("CombinedListSyncer", e) { platformIdLookupFailedMessage(source, e) }
            emptyMap()
        }
        if (platformIds.isEmpty()) {
            return snapshot
        }
        return snapshot.copy(
            items = snapshot.items.map { item ->
                val platformId = item.trackId?.let { platformIds[it] }
                // Items whose track ID got no result, and items that already had a platform ID,
                // keep their current value.
                if (platformId != null && !item.hasPlatformId) item.copy(platformId) else item
            }
        )
    }
}
