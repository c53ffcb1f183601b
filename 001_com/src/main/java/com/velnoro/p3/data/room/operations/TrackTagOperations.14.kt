package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest

class TrackTagOperations(
    private val sourceTrackDao: SourceTrackDao,
    private val tangleSourceTrackEnsurer: TangleSourceTrackEnsurer,
) {
    /**
     * Resolve source track id for (trackId, tag, trackIdAtSource). For Tangle tags: ensures the Tangle source track
     * for trackId and returns its id if trackIdAtSource is empty or equals trackId. Otherwise, and for all other tags,
     * returns the best matching existing source track id of the parent track.
     */
    private suspend fun resolveOrCreateSourceTrackId(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String,
    ): Long? {
        val key = tag.toDbKey()
        if (key.tagSource == SourceTypeEntity.Tangle) {
            // Runs before the id check, so the Tangle source track is ensured even when the
            // request names a different id and the lookup below decides.
            val tangleSt = tangleSourceTrackEnsurer.ensureTangleSourceTrack(trackId)
            // Compared as text: trackId 42 matches "42".
            if (trackIdAtSource.isEmpty() || trackIdAtSource == trackId.toString()) {
                return tangleSt?.id
            }
        }
        val existingSourceTracks = sourceTrackDao.getByParentTrackId(trackId)
        return pickSourceTrackId(existingSourceTracks, key, trackIdAtSource)
    }

    /**
     * Resolve source track ids for a list of (trackId, trackIdAtSource) requests in bulk for non-Tangle tags.
     * Tangle tags are resolved one-by-one.
     */
    private suspend fun resolveSourceTrackIdsForAdds(
        requests: List<TrackAddToTagRequest>,
        tag: Tag,
    ): List<Pair<TrackAddToTagRequest, Long>> {
        val key = tag.toDbKey()
        return when (key.tagSource) {
            SourceTypeEntity.Tangle -> {
                requests.mapNotNull { add ->
                    val sourceTrackId = resolveOrCreateSourceTrackId(
                        trackId = add.trackId,
                        tag = tag,
                        trackIdAtSource = add.trackIdAtSource.orEmpty(),
                    )
                    sourceTrackId?.let { add to it }
                }
            }
            else -> {
                // Each parent is fetched once, even when several requests share it.
                val parentTrackIds = requests.map { it.trackId }.distinct()
                // At most 500 ids go into each query. Each parent sits in one chunk, and the
                // stable sort keeps query order within a parent, which firstOrNull relies on.
                val byParent = parentTrackIds
                    .chunked(500)
                    .flatMap { chunk ->
                        sourceTrackDao.getByParentTrackIds(chunk)
                    }
                    .sortedBy { it.parentTrackId }
                    .groupBy { it.parentTrackId }
                // Requests with no resolvable source track are dropped, so the result can be
                // shorter than requests.
                requests.mapNotNull { add ->
                    val existingSourceTracks = byParent[add.trackId].orEmpty()
                    val sourceTrackId = pickSourceTrackId(existingSourceTracks, key, add.trackIdAtSource.orEmpty())
                    sourceTrackId?.let { add to it }
                }
            }
        }
    }

    /**
     * Pick the best matching SourceTrack id for a given tag + optional trackIdAtSource.
     * Prefers exact match (source, sourceId, idAtSource); then source+sourceId; then first candidate.
     */
    private fun pickSourceTrackId(
        instances: List<SourceTrackEntity>,
        key: TagDbKey,
        trackIdAtSource: String,
    ): Long? {
        // An empty trackIdAtSource matches any idAtSource, so the first track with the same source
        // and sourceId wins.
        val existing = instances.firstOrNull {
            it.sourceType == key.tagSource &&
                it.sourceId == key.sourceId &&
                (trackIdAtSource.isEmpty() || it.idAtSource == trackIdAtSource)
        }?.id
        if (existing != null) return existing

        val skeletonMatch = instances.firstOrNull {
            it.sourceType == key.tagSource && it.sourceId == key.sourceId
        }?.id
        if (skeletonMatch != null) return skeletonMatch

        // Last resort returns a track of any source, so the result is null only when the parent
        // track has no source tracks at all.
        return instances.firstOrNull()?.id
    }

}
