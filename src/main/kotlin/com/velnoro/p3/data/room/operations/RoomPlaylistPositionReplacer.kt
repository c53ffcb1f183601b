/*
 * Replaces a playlist's stored track positions by deleting the existing rows for its key and
 * inserting the given list in one immediate transaction on the writer connection.
 */
package com.velnoro.p3.data.room.operations

import androidx.room3.immediateTransaction
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.useWriterConnection

/**
 * [PlaylistPositionReplacer] over the database: deletes the playlist's rows and inserts the new
 * ones in one immediate transaction.
 */
class RoomPlaylistPositionReplacer(
    private val database: AppDatabase,
) : PlaylistPositionReplacer {
    override suspend fun replaceAllForPlaylist(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        newPositions: List<SourceTrackPlaylistPositionEntity>,
    ) {
        val dao = database.sourceTrackPlaylistPositionDao
        // If either step fails, the transaction rolls back, so the old positions stay in place.
        database.useWriterConnection { transactor ->
            transactor.immediateTransaction {
                // The delete runs first, so afterwards the playlist holds only newPositions.
                dao.deleteAllForPlaylist(tagSource, sourceId, tagIdAtSource)
                dao.insertAll(newPositions)
            }
        }
    }
}
