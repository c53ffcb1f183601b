package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Tag

/**
 * Given a copy of a playlist's position entities from before an operation, send any changes to
 * tracks that have changed in membership.
 */
internal suspend fun CollectionSyncCaptureOperations.recordPlaylistPositionsChangeBlock(
    tag: Tag,
    previousPositions: List<SourceTrackPlaylistPositionEntity>,
) {
    val db = tag.toDbKey()
    val newPositions =
        sourcePlaylistPositionDao.getByPlaylist(
            tagSource = db.tagSource,
            sourceId = db.sourceId,
            tagIdAtSource = db.tagIdAtSource,
        )
    // Removals match only on the track and position pair. A track moved from position 2 to 3 is
    // recorded as removed at 2 and added at 3.
    val positionsInNewPositions =
        newPositions.mapTo(HashSet()) { entity -> entity.sourceTrackId to entity.position }
    for (it in previousPositions) {
        if (!positionsInNewPositions.contains(it.sourceTrackId to it.position)) {
            // Track removed from playlist
            recordPlaylistPosition(it, true)
        }
    }
    // Additions use the entity's own equality rather than that pair, so the two checks can
    // disagree.
    val previousSet = previousPositions.toHashSet()
    for (it in newPositions) {
        if (!previousSet.contains(it)) {
            // Track added to playlist
            recordPlaylistPosition(it, false)
        }
    }
}
