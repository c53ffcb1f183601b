/*
 * Loads every stored position of one playlist by its database key and records each as present,
 * without first recording the playlist's tag cross-ref.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Tag

/** Record all positions for the given playlist. */
internal suspend fun CollectionSyncCaptureOperations.recordPlaylistBlock(tag: Tag) {
    val db = tag.toDbKey()
    // An empty playlist yields no rows, so nothing is recorded.
    for (entity in sourcePlaylistPositionDao
        .getByPlaylist(
            tagSource = db.tagSource,
            sourceId = db.sourceId,
            tagIdAtSource = db.tagIdAtSource,
        )
    ) {
        recordPlaylistPosition(entity, false)
    }
}
