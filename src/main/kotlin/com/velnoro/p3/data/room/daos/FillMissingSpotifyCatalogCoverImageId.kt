/*
 * Runs the given SQL once, with imageId bound to parameter 1 and parentTrackId to parameter 2.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

private suspend fun SQLiteConnection.fillMissingSpotifyCatalogCoverImageId(
    sql: String,
    imageId: Long,
    parentTrackId: Long,
) {
    val statement = prepare(sql)

    try {
        statement.bindLong(1, imageId)
        statement.bindLong(2, parentTrackId)
        // Only one step is taken.
        statement.step()
    } finally {
        statement.close()
    }
}
