package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.PlaylistSyncer
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.p3.logging.Logger2
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex

class CombinedListSyncer(
    private val tagRepository: TrackRepository,
    private val playlistSyncer: PlaylistSyncer,
    private val cache: MemberMerger,
    private val clock: Clock,
    private val logger: Logger2,
    private val snapshotBuilder: TagSnapshotBuilder
) {

    private val syncLock: Mutex = Mutex()

    private val identifiersByGroup: MutableMap<Long, Set<String>> = mutableMapOf()

    private val identifiersLock: Mutex = Mutex()

    /** A tag plus optional [extra] snapshot data for it. */
    private class PendingTag(
        val tag: Tag,
        val extra: PlatformSnapshotBundle? = null
    )

    /**
     * Builds the member merges for the tags of link group [groupId] that do not come from [source].
     * Pending-deletion tags are skipped, and so are tags whose identifier the owning list still
     * reports. Tangle tags, and tags without another active owning list, merge without platform
     * data; the rest are pushed to their owning list first.
     */
    suspend fun resolveTags(
        combinedList: CombinedList,
        source: Source,
        groupId: Long
    ): List<MemberMerger.MemberMerge> {
        // A tag is dropped only when both the id and the type of its source match [source]; a tag
        // with the same id but another type is kept.
        val tags = tagRepository.getTagsByLinkGroupId(groupId)
            .filter { !(it.source.source.id == source.id && it.source.source.type == source.type) }
            .sortedWith(TagSortComparator())
        val pending = mutableListOf<MemberMerger.MemberMerge>()
        for (tag in tags) {
            if (tag.source is TagSource.PendingDeletion) continue
            // Tangle tags merge locally, without a platform fetch.
            if (tag.source.source is Source.Tangle) {
                // Unlike the other tags, no review hook is passed here.
                pending += cache.mergeTag(tag, MemberMerger.PlatformFetch.Unavailable, null)
                continue
            }
            // A null owner skips the identifier check through the safe calls and lands in the
            // Unavailable branch.
            val owner = findItemFor(tag.source.source)
            val platformFetch = when {
                // The owning list still reports this tag's identifier: nothing to merge.
                owner?.backend?.loadIdentifiers()?.contains(tag.source.id) == true -> continue

                // No other active owning list to push to: merge without platform data.
                owner == null || owner === combinedList || !isSourceActive(tag.source.source) ->
                    MemberMerger.PlatformFetch.Unavailable

                else -> pushTagToPlatform(owner, tag).let { fetch ->
                    reportPlatformRemovals(
                        tag = tag,
                        fetch = fetch,
                        onRemoval = { logRemoval(tag.source.source, tag, it) }
                    )
                }
            }
            // Reached both for tags merged without platform data and for pushed tags, so [owner]
            // may be null here.
            val review = createReviewHook(owner, tag)
            pending += cache.mergeTag(tag, platformFetch, review)
        }
        // Merges keep the comparator order. The list is empty when every tag comes from [source]
        // or is skipped.
        return pending
    }

}
