/*
 * Binds imageId and parentTrackId to parameters 1 and 2 of the given SQL, steps it once, and
 * closes it in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

private suspend fun SQLiteConnection.fillMissingTrackCoverImageId(
    sql: String,
    imageId: Long,
    parentTrackId: Long,
) {
    val statement = prepare(sql)

    try {
        statement.bindLong(1, imageId)
        statement.bindLong(2, parentTrackId)
        statement.step()
    } finally {
        statement.close()
    }
}
