package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

/** Record a playlist position, first recording its tag unless [tagRecorded] is set. */
public suspend fun CollectionSyncCaptureOperations.recordPlaylistPositionEntity(
    tagRecorded: Boolean,
    entity: SourceTrackPlaylistPositionEntity,
    deleted: Boolean,
) {
    // Callers that already sent this tag pass true to skip a duplicate. The cross-ref is always
    // recorded as present; only the position carries the deleted flag.
    if (!tagRecorded) {
        recordTagForCrossRef(
            sourceId = entity.sourceId,
            tagIdAtSource = entity.tagIdAtSource,
            tagSource = entity.tagSource,
            deleted = false,
        )
    }
    recordPlaylistPosition(entity, deleted)
}
