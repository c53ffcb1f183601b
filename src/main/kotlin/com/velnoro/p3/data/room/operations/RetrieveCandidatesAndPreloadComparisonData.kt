/*
 * Finds candidate tracks for a batch of newly written pending tracks and loads the data needed to
 * score them. Large batches find candidates in memory. Smaller ones run one DAO query per track,
 * with chunks run concurrently. Both paths yield a map from new track id to candidate ids, and one
 * bulk build then fetches comparison data for new tracks and candidates together, split into two
 * maps in CandidateScoringCache.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.operations.TrackWriteOperations.CandidateScoringCache
import com.velnoro.p3.data.room.operations.TrackWriteOperations.PendingSyncTrack
import com.velnoro.domain.merge.normalizeText
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Batch size at or above which candidates are found in memory instead of by per-track SQL queries. */
internal const val IN_MEMORY_LOAD_THRESHOLD = 64

internal suspend fun retrieveCandidatesAndPreloadComparisonData(
    pendings: List<PendingSyncTrack>,
    operations: TrackWriteOperations,
    excludedCandidateIds: Set<Long>,
): Pair<Map<Long, List<Long>>, CandidateScoringCache> {
    // With no pendings, nothing is queried and both cache maps are empty.
    if (pendings.isEmpty()) {
        return emptyMap<Long, List<Long>>() to CandidateScoringCache(emptyMap(), emptyMap())
    }

    val candidatesByNewId =
        if (pendings.size >= IN_MEMORY_LOAD_THRESHOLD) {
            operations.inMemoryCandidates(pendings, excludedCandidateIds)
        } else {
            coroutineScope {
                pendings
                    .chunked(50)
                    .map { chunk ->
                        async {
                            chunk.associate { pending ->
                                val artistNames = pending.track.trackInfo.artists.map { it.name }
                                val candidates =
                                    if (artistNames.isNotEmpty() || pending.track.trackInfo.title.isNotBlank()) {
                                        operations.trackDao
                                            .getEntanglementCandidates(
                                                excludeTrackId = pending.newTrackId,
                                                normalisedTitle = normalizeText(pending.track.trackInfo.title),
                                                normalisedArtistNames = artistNames.map { normalizeText(it) },
                                            ).filterNot { it in excludedCandidateIds }
                                    } else {
                                        emptyList()
                                    }
                                pending.newTrackId to candidates
                            }
                        }
                    }.awaitAll()
                    .fold(LinkedHashMap<Long, List<Long>>(pendings.size)) { acc, map -> acc.also { it.putAll(map) } }
            }
        }

    // Ids shared by several pendings are loaded only once.
    val allCandidateIds = candidatesByNewId.values.asSequence().flatten().toSet()
    if (allCandidateIds.isEmpty()) {
        return candidatesByNewId to CandidateScoringCache(emptyMap(), emptyMap())
    }

    val newTrackIds = pendings.map { it.newTrackId }.toSet()
    val allData = operations.entityBuilders.buildTrackComparisonDataForScoring((newTrackIds + allCandidateIds).toList())
    val dataById = allData.associateBy { it.trackId }
    // Ids the builder returns no data for are dropped, so either map may lack some ids.
    val newTrackData = newTrackIds.mapNotNull { id -> dataById[id]?.let { id to it } }.toMap()
    val candidateData = allCandidateIds.mapNotNull { id -> dataById[id]?.let { id to it } }.toMap()

    return candidatesByNewId to CandidateScoringCache(newTrackData, candidateData)
}
