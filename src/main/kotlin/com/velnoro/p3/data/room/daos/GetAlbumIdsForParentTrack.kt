/*
 * Binds parentTrackId as the single parameter and collects column 0 of every row as a Long, in the
 * order the query returns them.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

private suspend fun SQLiteConnection.getAlbumIdsForParentTrack(
    sql: String,
    parentTrackId: Long,
): List<Long> {
    val statement = prepare(sql)

    try {
        statement.bindLong(1, parentTrackId)

        val albumIndex = 0

        return buildList {
            while (statement.step()) {
                add(statement.getLong(albumIndex))
            }
        }
    } finally {
        statement.close()
    }
}
