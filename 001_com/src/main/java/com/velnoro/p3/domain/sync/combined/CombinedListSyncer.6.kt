package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.GlobalConfig
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SourceSyncer
import com.velnoro.app.domain.sync.SyncProcessorHelpers
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.logging.Logger2
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex

class CombinedListSyncer(
    private val repository: SourceRepository,
    private val tagRepository: TrackRepository,
    private val snapshotStore: TagSnapshotStore,
    private val config: GlobalConfig,
    private val cache: TagCacheStore,
    private val clock: Clock,
    private val logger: Logger2 = Logger2.Default,
) {
    private val sourceMutex = Mutex()
    private val cachedSourceIds = mutableMapOf<Long, MutableSet<String>>()

    private val tagMutex = Mutex()

    private val sourceSyncer = SourceSyncer()

    /**
     * Resolves each tag against its source's combined list, attaching a platform snapshot
     * to tags whose id was remapped.
     */
    private suspend fun resolveTags(
        pendingTags: List<Tag>,
        combinedLists: Map<Source, CombinedList>,
        groupId: Long,
        listNames: List<String>,
    ): List<PendingTag> {
        val result = mutableListOf<PendingTag>()

        // Group tags by source
        val groupedBySource = pendingTags.groupBy { it.source.source }
        groupedBySource.forEach { (source, tags) ->
            val combinedList = combinedLists[source]
            if (combinedList == null) {
                // No combined list for this source: pass through tags not pending deletion
                tags.forEach { tag ->
                    if (tag.source !is TagSource.PendingDeletion) {
                        result.add(PendingTag(tag))
                    }
                }
                return@forEach
            }

            // Fetch a snapshot for each tag id
            val tagSnapshots =
                tags.associate { it.source.id to config.getTagSnapshot(it.source.id, source) }

            // Process source tags; yields the skipped and the remapped ids
            val processResult = SyncProcessorHelpers.processSourceTags(
                source = source,
                sourceIds = tagSnapshots.keys,
                tagSnapshots = tagSnapshots,
                combinedPlayer = combinedList.platform,
                tagRepository = tagRepository,
                snapshotStore = snapshotStore,
                groupId = groupId,
                listNames = listNames,
            )
            tags.forEach { tag ->
                val sourceId = tag.source.id
                if (sourceId in processResult.skippedIds) return@forEach
                // Ids absent from resolvedIds were not remapped, so the tag is looked up under its
                // original id.
                val resolvedId = processResult.resolvedIds[sourceId] ?: sourceId
                // A tag missing from the repository after processing is omitted from the result.
                var updated: Tag = tagRepository.getTag(resolvedId, source) ?: return@forEach
                // Tags that are pending deletion or creation after resolution are dropped here.
                // The no-list branch above drops only pending deletions.
                if (updated.source is TagSource.PendingDeletion) return@forEach
                if (updated.source is TagSource.PendingCreation) return@forEach

                if (sourceId in processResult.resolvedIds) {
                    // The snapshot store takes precedence. The config snapshot is only consulted
                    // when the store has none.
                    val newSnapshot = snapshotStore.fetchSnapshot(source, resolvedId)
                        ?: config.getTagSnapshot(resolvedId, source)?.snapshot
                    if (newSnapshot != null) {
                        // The snapshot's parentId is overwritten with the resolved id, whichever
                        // store it came from.
                        val fixedSnapshot = newSnapshot.copy(parentId = resolvedId)
                        result.add(PendingTag(updated, PlatformSnapshotBundle(fixedSnapshot, updated)))
                        // A remapped tag with no snapshot in either store falls through and is
                        // added without one.
                        return@forEach
                    }
                }

                result.add(PendingTag(updated))
            }
        }
        return result
    }

    /**
     * Carries a tag forward with an optional platform snapshot.
     */
    private class PendingTag(
        val tag: Tag,
        val extra: PlatformSnapshotBundle? = null,
    )
}
