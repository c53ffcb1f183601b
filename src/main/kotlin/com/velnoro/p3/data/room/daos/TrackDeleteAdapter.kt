/*
 * Gives Room a parameterised delete statement and fills its single placeholder from each entity
 * passed in.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.TrackEntity

/** Deletes a [TrackEntity] row by its track id. */
internal class TrackDeleteAdapter : EntityDeleteOrUpdateAdapter<TrackEntity>() {
    override fun createQuery(): String = "DELETE FROM `tracks` WHERE `track_id` = ?"

    override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        // Placeholder indices start at 1; the Int id widens to Long without loss.
        statement.bindLong(1, entity.trackId.toLong())
    }
}
