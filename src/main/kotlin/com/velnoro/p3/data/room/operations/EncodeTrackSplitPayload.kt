package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.TrackSplitSyncPayload
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity

/**
 * Build a [TrackSplitSyncPayload] from the local row and encode it as JSON.
 */
internal fun CollectionSyncCaptureOperations.encodeTrackSplitPayload(
    entity: TrackSplitPairEntity,
): String {
    // identityA always becomes syncKeyA and identityB becomes syncKeyB, so the pair keeps its row
    // order.
    val payload = TrackSplitSyncPayload(
        identityA = entity.identityA,
        identityB = entity.identityB,
        createdAtMs = entity.createdAtMs,
    )
    return json.encodeToString(TrackSplitSyncPayload.serializer(), payload)
}
