/*
 * Declares a track query whose SQL the caller supplies; the returned Flow is tied to TrackEntity,
 * so changes to its table re-run the query.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.RawQuery
import androidx.room3.RoomRawQuery
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LinkedTagTrackDao {
    @RawQuery(observedEntities = [TrackEntity::class])
    fun observeTracksByAnyOfTags(query: RoomRawQuery): Flow<List<TrackEntity>>
}
