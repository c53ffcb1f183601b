package com.velnoro.p3.domain.sync.combined

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Repository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.platformlist.PlatformListCatalog
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.PlaylistSyncer
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.logging.Logger2
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Syncer for virtual combined lists.
 *
 * Owns the combined list bookkeeping ([cache]), the in-memory record of source ids
 * touched per source, the link-group resolution a combined-list sync needs, and the
 * shared-tag write coordination ([runLocked]).
 */
class CombinedListSyncer(
    private val repository: Repository,
    private val itemsProvider: () -> List<CombinedList>,
    private val tagRepository: TrackRepository,
    private val snapshotStore: TagSnapshotStore,
    private val config: TagSnapshotBuilder,
    val cache: MemberMerger,
    private val clock: Clock,
    private val logger: Logger2,
) {
    companion object {
        /** Groups tags by their link group, leaving out unlinked tags. */
        fun groupByLinkGroup(tags: List<Tag>): Map<Long, List<Tag>> =
            tags.groupBy { it.linkGroupId }
                .filterKeys { it != Tag.NO_LINK_GROUP }

        /** True when the tags belong to at least two different sources. */
        private fun spansMultipleSources(tags: List<Tag>): Boolean =
            tags.groupBy { it.source.source.id }.size >= 2
    }

    private val sourceMutex = Mutex()

    private class PendingTag(val tag: Tag, val extra: PlatformSnapshotBundle? = null)

    // In-memory index: source id -> ids of the tag sources recorded for it.
    private val cachedSourceIds: MutableMap<Long, MutableSet<String>> = mutableMapOf()
    private val tagMutex = Mutex()
    private val linkResolver: PlaylistSyncer = PlaylistSyncer(tagRepository, config, logger)

    /**
     * Returns the source ids recorded in memory for `source` and clears them.
     * The record is kept in memory only.
     */
    suspend fun takeSourceIds(source: Source): Set<String> = tagMutex.withLock {
        // remove both returns and clears the record, so a second call returns an empty set until
        // indexTag records again. A source with nothing recorded also gives an empty set.
        cachedSourceIds.remove(source.id) ?: emptySet()
    }

    /**
     * Records the tag's source id under the id of the source it belongs to.
     */
    private suspend fun indexTag(tag: Tag): Unit = tagMutex.withLock {
        val key = tag.source.source.id
        val set = cachedSourceIds.getOrPut(key) { mutableSetOf() }
        // Repeated source ids collapse in the set.
        set.add(tag.source.id)
    }

    /**
     * Mutex is not reentrant: a block that calls runLocked again suspends forever. It is separate
     * from tagMutex, so indexTag and takeSourceIds never wait on a running block.
     */
    suspend fun <T> runLocked(block: suspend () -> T): T = sourceMutex.withLock {
        block()
    }

    suspend fun groupTagsByLinkGroup(): Map<Long, List<Tag>> {
        val tags = when (val result = tagRepository.getAllTags()) {
            is Either.Right -> result.value
            is Either.Left -> emptyList()
        }
        return groupByLinkGroup(tags)
    }

    suspend fun hasLinkedTags(linkGroupId: Long): Boolean {
        // Several tags from one source give false. Linking needs tags from at least two different
        // sources.
        return spansMultipleSources(tagRepository.getTagsByLinkGroupId(linkGroupId))
    }

    suspend fun linkedSources(): Set<Source> {
        // Unlinked tags are already dropped here. toSet removes sources that appear in several
        // groups.
        return groupTagsByLinkGroup().values
            .flatten()
            .map { it.source.source }
            .filter { PlatformListCatalog.isSyncSupported(it) }
            .toSet()
    }

}
