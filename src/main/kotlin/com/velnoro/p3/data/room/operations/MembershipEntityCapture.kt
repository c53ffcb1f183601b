package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackTagEntity

/**
 * Captures a track↔tag membership row. Records the tag first unless it was already recorded.
 */
internal class MembershipEntityCapture(
    private val tagRecorded: Boolean,
    private val operations: CollectionSyncCaptureOperations,
    private val entity: SourceTrackTagEntity,
    private val deleted: Boolean,
) {
    suspend operator fun invoke() {
        // The tag is recorded before the membership, with the same deleted flag.
        if (!tagRecorded) {
            operations.recordTagForCrossRef(
                entity.sourceId,
                entity.tagIdAtSource,
                entity.tagSource,
                deleted,
            )
        }
        operations.recordMembership(entity, deleted)
    }
}
