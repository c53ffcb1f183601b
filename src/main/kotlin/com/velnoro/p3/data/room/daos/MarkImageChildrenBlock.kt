/*
 * Runs one statement with seq in slot 1 and imageId bound twice, in slots 2 and 3; a single step
 * executes it.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

internal suspend fun markImageChildrenBlock(
    connection: SQLiteConnection,
    sql: String,
    seq: Long,
    imageId: Long,
) {
    connection.prepare(sql).use { stmt ->
        var idx = 1
        stmt.bindLong(idx++, seq)
        stmt.bindLong(idx++, imageId)
        stmt.bindLong(idx++, imageId)
        stmt.step()
    }
}
