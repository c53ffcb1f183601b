package com.velnoro.p3.domain.sync.combined

import com.velnoro.app.domain.sync.MergePolicy
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SnapshotDiffer
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SnapshotMerger
import com.velnoro.app.domain.sync.SourceKeyStore
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.domain.sync.TrackIdResolver
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.review.HeldChanges
import com.velnoro.domain.sync.review.ListSyncContext
import com.velnoro.domain.sync.review.SyncReviewPlanner

/**
 * Merges the members of a combined list (the tags of one link group on their sources).
 *
 * [mergeTag] does the three-way merge of one member: its stored snapshot is the base, its local
 * tag the tag side and the fetched platform list the platform side. A review hook, when given,
 * holds back the changes it does not let through. [mergeIntoTarget] then carries the track adds
 * and removes of the other members into one member's result.
 */
class MemberMerger(
    private val trackRepository: TrackRepository,
    private val tagSnapshotStore: TagSnapshotStore,
    private val tagSnapshotBuilder: TagSnapshotBuilder,
    private val sourceKeyStore: SourceKeyStore,
) {
    /** The platform side of a member: its fetched list, or none. */
    sealed interface PlatformFetch {
        data object Unavailable : PlatformFetch

        data class Fetched(val bundle: PlatformSnapshotBundle) : PlatformFetch
    }

    /**
     * One member's merge. [target] is its merged list, null when there is nothing to merge;
     * [base] is the stored snapshot it was merged against.
     */
    data class MemberMerge(
        val tag: Tag,
        val platformBundle: PlatformSnapshotBundle?,
        val base: TagSnapshot?,
        val target: TagSnapshot?,
        val held: HeldChanges = HeldChanges.EMPTY,
    ) {
        val source: Source get() = tag.source.source
        val source2: Source get() = tag.source.source
        val sourceId: String get() = tag.source.id
    }

    suspend fun mergeTag(
        tag: Tag,
        fetch: PlatformFetch,
        review: (suspend (TagSnapshot, TagSnapshot, PlatformSnapshotBundle) -> Pair<SyncReviewPlanner, ListSyncContext>)?,
    ): MemberMerge {
        val source = tag.source.source
        val tagId = tag.source.id
        val bundle = (fetch as? PlatformFetch.Fetched)?.bundle
        val base = tagSnapshotStore.fetchSnapshot(source, tagId)
        val local = tagSnapshotBuilder.getTagSnapshot(tagId, source)?.snapshot
        // The platform ids seen in the fetched list are remembered for the source type.
        bundle?.let { b ->
            sourceKeyStore.addSourceKeys(source.type, b.snapshot.items.filter { it.hasPlatformId }.map { it.idAtSource })
        }
        if (bundle == null) {
            // Without platform data the local list is the result.
            return MemberMerge(tag, null, base, local)
        }
        if (local == null) {
            return MemberMerge(tag, bundle, base, bundle.snapshot)
        }
        val start = base ?: TagSnapshot(source, tagId, emptyList())
        val hasOrder = tag.capabilities.hasOrder
        var tangleChanges = SnapshotDiffer.diff(start, local, hasOrder)
        var platformChanges = SnapshotDiffer.diff(start, bundle.snapshot, hasOrder)
        var held = HeldChanges.EMPTY
        if (review != null) {
            val (planner, context) = review(local, bundle.snapshot, bundle)
            val filtered = planner.plan(tangleChanges, platformChanges, context)
            tangleChanges = filtered.tangle
            platformChanges = filtered.platform
            held = filtered.held
        }
        // The platform changes are applied first; the tag's own changes follow on top of them.
        val target = SnapshotMerger.merge(start, tangleChanges, platformChanges, MergePolicy())
        return MemberMerge(tag, bundle, base, target, held)
    }

    /**
     * [member]'s target with the tracks that another member added since its base added (as local
     * "~trackId" items at the end) and the tracks that another member removed taken out.
     */
    suspend fun mergeIntoTarget(member: MemberMerge, all: List<MemberMerge>): TagSnapshot {
        val target = member.target ?: TagSnapshot(member.source, member.sourceId, emptyList())
        var items = target.items
        for (other in all) {
            if (other === member) continue
            val otherBase = other.base ?: continue
            val otherTarget = other.target ?: continue
            val before = trackIdsOf(other.source, otherBase.items)
            val after = trackIdsOf(other.source, otherTarget.items)
            val removed = before - after
            val added = after - before
            if (removed.isEmpty() && added.isEmpty()) continue
            val present = mutableSetOf<Long>()
            items = items.filter { item ->
                val trackId = TrackIdResolver.resolveTrackId(trackRepository, member.source, item)
                trackId?.let { present += it }
                trackId == null || trackId !in removed
            }
            items = items + added.filter { it !in present }.map { SnapshotItem(idAtSource = "~$it", position = 0, trackId = it) }
        }
        return target.copy(items = items.mapIndexed { index, item -> item.copy(position = index) })
    }

    private suspend fun trackIdsOf(source: Source, items: List<SnapshotItem>): Set<Long> =
        items.mapNotNullTo(mutableSetOf()) { TrackIdResolver.resolveTrackId(trackRepository, source, it) }
}
