/*
 * Turns a list of tags into match targets that pair tracks with tags. resolveTagTracks loads the
 * track ids for each tag, then loads the union of those tracks from the repository on the injected
 * dispatcher. It hands both lists to buildOccurrences. That step keeps tags that can add tracks
 * and whose source type is allowed. It then pairs each kept tag with every track whose sources
 * pass the conflict and id checks.
 */
package com.velnoro.playlistsync.domain.combine

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class TrackCombiner(
    private val repository: TrackRepository,
    private val sourceFilter: (SourceType) -> Boolean,
    private val sourceIdFilter: (SourceType, id: String) -> Boolean,
    private val dispatcher: CoroutineDispatcher,
) {
    suspend fun resolveTagTracks(tags: List<Tag>): List<TrackMatchTarget> {
        // Fewer than two tags returns an empty list without touching the repository.
        if (tags.size < 2) return emptyList()
        return withContext(dispatcher) {
            val trackIdsByTag = repository.getTrackIdsByTags(tags)
            // A tag absent from the map adds nothing, and the set collapses ids shared by several
            // tags, so each track is loaded once.
            val unionTrackIds = buildSet { tags.forEach { addAll(trackIdsByTag[it] ?: emptySet()) } }
            val tracksById = repository.getTracksByIds(unionTrackIds)
            // Ids with no loaded track are dropped by mapNotNull.
            combineWithTracks(
                tags = tags,
                tracks = unionTrackIds.mapNotNull { tracksById[it] },
            )
        }
    }

    private fun combineWithTracks(
        tags: List<Tag>,
        tracks: List<EntangledTrack>,
    ): List<TrackMatchTarget> = buildOccurrences(
        tags = tags,
        tracks = tracks,
        sourceFilter = sourceFilter,
        sourceIdFilter = sourceIdFilter,
    )

    companion object {
        fun buildOccurrences(
            tags: List<Tag>,
            tracks: List<EntangledTrack>,
            sourceFilter: (SourceType) -> Boolean,
            sourceIdFilter: (SourceType, String) -> Boolean,
        ): List<TrackMatchTarget> {
            // A tag passes if the filter allows its source type or that type is always targetable,
            // and it can add tracks. distinctBy then keeps only the first tag per source id.
            return tags
                .filter { tag ->
                    val targetType = tag.source.source.type
                    (sourceFilter(targetType) || targetType.isAlwaysTargetable()) && tag.capabilities.canAddTracks
                }
                .distinctBy { it.source.source.id }
                .flatMap { tag ->
                    val targetType = tag.source.source.type
                    val targetSourcesMatch = targetType.matchingSourceTypes().toSet()
                    // Yields one target per kept tag and qualifying track, so two tags and three
                    // tracks give six. A track with no sources qualifies, because all on an empty
                    // list is true.
                    tracks
                        // A track qualifies only if none of its sources conflicts with the target type
                        // and every matching source passes the id filter.
                        .filter { track ->
                            track.sources.all { ts ->
                                if (ts.source.type !in targetSourcesMatch) !targetType.conflictsWith(ts.source.type)
                                else {
                                    val id = ts.idAtSource
                                    sourceIdFilter.invoke(ts.source.type, id) && !targetType.conflictsWith(ts.source.type)
                                }
                            }
                        }
                        .map { TrackMatchTarget(TrackKey(it.trackId, tag.source.source.id), targetType, tag.id) }
                }
        }
    }
}
