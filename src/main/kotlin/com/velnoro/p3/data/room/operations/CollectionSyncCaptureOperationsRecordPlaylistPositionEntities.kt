package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Record all specified [SourceTrackPlaylistPositionEntity] objects, skipping sending the crossref
 * to be synced multiple times for a single tag.
 */
public suspend fun CollectionSyncCaptureOperations.recordPlaylistPositionEntities(
    entities: List<SourceTrackPlaylistPositionEntity>,
) {
    // Send each tag's cross-ref once, before the positions.
    val seenTagKeys =
        hashSetOf<Triple<SourceTypeEntity, Long, String>>()
    for (entity in entities) {
        val key = Triple(entity.tagSource, entity.sourceId, entity.tagIdAtSource)
        // add returns false for a key already seen, so a tag shared by many positions gets one
        // cross-ref.
        if (seenTagKeys.add(key)) {
            recordTagForCrossRef(
                sourceId = entity.sourceId,
                tagIdAtSource = entity.tagIdAtSource,
                tagSource = entity.tagSource,
                deleted = false,
            )
        }
    }
    // This second pass starts only after every cross-ref is recorded. An empty list records
    // nothing.
    for (entity in entities) {
        recordPlaylistPosition(entity, false)
    }
}
