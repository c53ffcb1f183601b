package com.velnoro.p3.data.room.operations

import com.velnoro.app.domain.sync.matchOccurrences
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Handles tag membership queries: getting tracks by tag/source.
 */
class TrackTagQueryOperations(
    private val trackDao: TrackDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    internal val entityBuilders: EntityBuilders,
    private val tagOps: TagOperations,
    private val logger: Logger2 = Logger2.create(),
) {
    /**
     * Observe tracks for the specified tag.
     */
    fun getAllTracksByTagAndLinks(tag: Tag): Flow<List<EntangledTrack>> {
        logger.d(TAG) { "getAllTracksByTagAndLinks tag=${tag.name} id=${tag.id}, (${tag.source.source.type}, ${tag.source.id})" }
        // ALL sources query directly by tag membership
        val key = tag.toDbKey()

        return if (tag.capabilities.hasOrder) {
            // Tag has order - query junction table (position comes from junction table)
            sourceTrackPlaylistPositionDao
                .observePlaylistEntriesWithTrack(
                    tagSource = key.tagSource,
                    sourceId = key.sourceId,
                    tagIdAtSource = key.tagIdAtSource,
                ).map { entries ->
                    if (entries.isEmpty()) {
                        emptyList()
                    } else {
                        // Entries whose track cannot be built are dropped, so the result can be
                        // shorter than the junction rows.
                        entries.mapNotNull { entry ->
                            entityBuilders.buildEntangledTrack(entry.parentTrackId)
                        }
                    }
                }
        } else {
            // Tag has no order - query by tag membership (no position)
            trackDao.observeTracksByTag(
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource,
            ).map { entities ->
                entities.map { entity ->
                    entityBuilders.buildEntangledTrack(entity)
                }
            }
        }.flowOn(Dispatchers.Default) // Move DB-mapping work off Main
    }

    /**
     * Build the union of tracks across sibling tags, ordered by the anchor tag.
     */
    fun getAllTracksByEffectiveTag(anchorTag: Tag): Flow<List<EntangledTrack>> {
        // Get sibling tags (including anchor)
        val siblingTagsFlow: Flow<List<Tag>> = if (anchorTag.linkGroupId == null) {
            flowOf(listOf(anchorTag))
        } else {
            // The anchor is appended after the siblings, so it is present even if the sibling
            // query leaves it out. distinctBy keeps the first match, so a sibling entry equal to
            // the anchor wins over the appended one.
            tagOps.observeSiblingTags(anchorTag)
                .map { tags -> (tags + anchorTag).distinctBy { "${it.source.source.type.name}:${it.source.source.id}:${it.source.id}" } }
        }

        // CRITICAL: Use distinctUntilChanged to prevent re-emitting the same sibling list
        // Then use transformLatest to re-query underlying flows ONLY when sibling list changes
        return siblingTagsFlow
            .distinctUntilChanged()
            .transformLatest { tags ->
                // Build list of track flows for each tag
                val trackFlowsByTag: Flow<List<EntangledTrack>> = if (tags.isNotEmpty()) {
                    // The first tag with an order sets the alignment. If no sibling has an order,
                    // the passed anchor is used even though it is unordered.
                    val anchor = tags.firstOrNull { it.capabilities.hasOrder } ?: anchorTag
                    val anchorKey = tagKey(anchor)
                    // combine emits only once every per-tag flow has emitted, and then re-merges
                    // whenever any one tag's list changes. transformLatest cancels these flows
                    // when the sibling list changes.
                    val flows = tags.map { tag -> getAllTracksByTagAndLinks(tag) }
                    // Combine all flows into one Flow<List<EntangledTrack>>
                    combine(flows) { arrayOfLists: Array<List<EntangledTrack>> ->
                        // arrayOfLists matches `flows` order. Map back to stable tag keys.
                        val byTagKey: Map<String, List<EntangledTrack>> = tags.mapIndexed { idx, tag ->
                            tagKey(tag) to (arrayOfLists.getOrNull(idx) ?: emptyList())
                        }.toMap()

                        // Key order follows the sibling list, with the anchor last unless a
                        // sibling already matched it.
                        val orderedKeys: List<String> = tags.map { tagKey(it) }
                        buildEffectiveTrackList(anchorTagKey = anchorKey, siblingTagKeysInOrder = orderedKeys, listsByTagKey = byTagKey)
                    }
                } else {
                    flowOf(emptyList())
                }

                // Emit the dynamic track flow inside transformLatest
                emitAll(trackFlowsByTag)
            }
            .flowOn(Dispatchers.Default)
    }

    /**
     * The key has the form "<source type>:<source id>:<tag id>" and identifies one tag across
     * sources.
     */
    internal fun tagKey(tag: Tag): String =
        "${tag.source.source.type}:${tag.source.source.id}:${tag.source.id}"

    /**
     * Build an aligned union list from per-tag ordered lists.
     *
     * Delegates to [matchOccurrences].
     */
    internal fun buildEffectiveTrackList(
        anchorTagKey: String,
        siblingTagKeysInOrder: List<String>,
        listsByTagKey: Map<String, List<EntangledTrack>>
    ): List<EntangledTrack> {
        // distinct keeps the first occurrence, so duplicate keys collapse without changing the
        // order of the others.
        val orderedKeys = siblingTagKeysInOrder.distinct()
        if (orderedKeys.isEmpty()) return emptyList()

        // Keys with no list get an empty one, so the matcher sees every key in orderedKeys.
        val tracksByTagKey: Map<String, List<EntangledTrack>> = orderedKeys.associateWith { key ->
            listsByTagKey[key] ?: emptyList()
        }

        return matchOccurrences(
            baseTagId = anchorTagKey,
            sequences = tracksByTagKey,
            mergeOrder = orderedKeys,
            pairKey = { it.trackId },
        )
    }


    companion object {
        private const val TAG = "TrackTagQueryOperations"
    }
}
