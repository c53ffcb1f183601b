/*
 * Compares earlier tag memberships and playlist positions with what the DAOs return now, and
 * passes each to recordMembership or recordPlaylistPosition. The second argument is true when no
 * matching row is found, in which case the old entity is passed. When a match exists, the current
 * entity is passed with false. All memberships are handled before any positions.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity

// Records, for each previous membership and playlist position, whether it is gone (deleted)
// or still present (recorded with its current state).
internal suspend fun CollectionSyncCaptureOperations.recordPreviousMembershipChanges(
    previousMemberships: List<SourceTrackTagEntity>,
    previousPositions: List<SourceTrackPlaylistPositionEntity>,
) {
    // A row matches on tagSource, sourceId and tagIdAtSource; if several match, the first one is
    // used.
    previousMemberships.forEach { previous ->
        val current =
            sourceTrackTagDao
                .getBySourceTrackId(previous.sourceTrackId)
                .firstOrNull { entity ->
                    entity.tagSource == previous.tagSource &&
                        entity.sourceId == previous.sourceId &&
                        entity.tagIdAtSource == previous.tagIdAtSource
                }
        if (current == null) {
            recordMembership(previous, true)
        } else {
            recordMembership(current, false)
        }
    }

    // Position is part of the match, so a track moved within the same playlist records its old
    // position as gone.
    previousPositions.forEach { previous ->
        val current =
            sourcePlaylistPositionDao
                .getAnyStatusBySourceTrackId(previous.sourceTrackId)
                .firstOrNull { entity ->
                    entity.tagSource == previous.tagSource &&
                        entity.sourceId == previous.sourceId &&
                        entity.tagIdAtSource == previous.tagIdAtSource &&
                        entity.position == previous.position
                }
        if (current == null) {
            recordPlaylistPosition(previous, true)
        } else {
            recordPlaylistPosition(current, false)
        }
    }
}
