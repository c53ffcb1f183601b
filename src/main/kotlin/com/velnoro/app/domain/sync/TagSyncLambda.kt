/*
 * Handles one tag's snapshot bundle during a source sync, and separately applies a tag's pending
 * changes. The bundle callback caches every bundle by source tag id. For ids that pass the filter,
 * it registers the id, runs syncTagSteps, and picks the timestamped or untimestamped path by
 * whether tagTimestamps has a value for the id. The no-argument invoke ignores those callbacks. It
 * applies the constructor's changes and bundle through the processor, and when flag is set it also
 * rewrites stored playlist positions against the snapshot.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.djlibrary.domain.core.TrackRepository

internal class TagSyncLambda(
    private val tagsById: MutableMap<String, PlatformSnapshotBundle>,
    private val filterIds: Set<String>?,
    private val progress: SyncProgress,
    private val tagTimestamps: Map<String, Long?>,
    private val timestampGroups: MutableMap<Long, MutableMap<String, PlatformSnapshotBundle>>,
    private val timeRef: Ref.ObjectRef<Long>,
    private val tagIds: List<String>,
    private val useFilter: Boolean,
    private val collector: FlowCollector<SyncEvent>,
    private val messageRef: Ref.ObjectRef<String>,
    private val knownIdsRef: Ref.ObjectRef<MutableSet<String>>,
    private val source: Source,
    private val label: String,
    private val countRef: Ref.IntRef,
    private val combined: CombinedList,
    private val knownSet: MutableSet<String>,
    private val knownSetCopy: Set<String>,
    private val timestamps: Set<Long>,
    private val tags: List<Tag>,
    private val processor: TrackSyncProcessor,
    private val tagName: String,
    private val changes: SyncChange.Modification,
    private val bundle: PlatformSnapshotBundle,
    private val flag: Boolean,
    private val trackRepository: TrackRepository,
    private val snapshot: TagSnapshot,
) : suspend (PlatformSnapshotBundle) -> Boolean {

    /**
     * Returns true on every path, so the result carries no success information. The bundle
     * parameter shadows the field of the same name.
     */
    override suspend operator fun invoke(bundle: PlatformSnapshotBundle): Boolean {
        val tagId = bundle.snapshot.tagIdAtSource
        tagsById[tagId] = bundle
        // Tags outside the filter are only cached, not synced
        if (filterIds != null && tagId !in filterIds) return true
        progress.addKnownId(tagId)
        syncTagSteps(
            timeRef = timeRef,
            tagIds = tagIds,
            useFilter = useFilter,
            progress = progress,
            collector = collector,
            messageRef = messageRef,
            knownIdsRef = knownIdsRef,
            source = source,
            label = label,
            countRef = countRef,
            combined = combined
        )
        // A null lookup, whether the id is absent or mapped to null, selects the untimestamped
        // path.
        val expectedTag = tagTimestamps[tagId]
        if (expectedTag != null) {
            // The bundle joins its timestamp group before the timestamped sync runs, so the group
            // already contains this tag. For example, two tags that both map to 100 share one
            // inner map.
            timestampGroups.getOrPut(expectedTag) { mutableMapOf() }[tagId] = bundle
            syncTimestampedTag(
                timestamps = timestamps,
                tags = tags,
                timestampGroups = timestampGroups,
                messageRef = messageRef,
                filterIds = filterIds,
                combined = combined,
                source = source,
                tagIds = tagIds,
                timeRef = timeRef,
                progress = progress,
                tagsById = tagsById,
                useFilter = useFilter,
                collector = collector,
                knownIdsRef = knownIdsRef,
                label = label,
                countRef = countRef,
                knownSetCopy = knownSetCopy,
                currentTagTimestamp = expectedTag
            )
            return true
        }
        // Only this path receives knownSet and the bundle itself; the timestamped path gets
        // tagsById and the current timestamp instead.
        syncUntimestampedTag(
            messageRef = messageRef,
            filterIds = filterIds,
            combined = combined,
            source = source,
            tagIds = tagIds,
            knownSet = knownSet,
            timeRef = timeRef,
            progress = progress,
            useFilter = useFilter,
            collector = collector,
            knownIdsRef = knownIdsRef,
            label = label,
            countRef = countRef,
            knownSetCopy = knownSetCopy,
            bundle = bundle
        )
        return true
    }

    /**
     * Works from the constructor's bundle rather than a parameter. Positions are kept in memory
     * only when flag is true, which is also the only case where stored positions are checked
     * afterwards.
     */
    suspend fun invoke() {
        processor.applyOps(
            sourceTagForChanges = source,
            tagIdAtSource = tagName,
            changes = changes,
            tag = bundle.pendingTag,
            tracks = bundle.pendingTracks,
            keepPositionsInMemory = flag
        )
        if (flag) {
            val tag = trackRepository.getTag(tagName, source)
            val areTagsInSnapshotOrder =
                if (tag == null) {
                    false
                } else {
                    // Any add or remove counts as out of order, which skips the comparison and
                    // forces positions to be rewritten.
                    if (changes.adds.isNotEmpty() || changes.removes.isNotEmpty()) {
                        false
                    } else {
                        trackRepository.playlistPositionsMatch(tag, snapshot.items)
                    }
                }
            // Positions are rewritten from snapshot.items only when the tag exists and either
            // changed or its stored order differs.
            if (tag != null && !areTagsInSnapshotOrder) {
                trackRepository.replacePlaylistPositions(tag, source, snapshot.items)
            }
        }
    }
}
