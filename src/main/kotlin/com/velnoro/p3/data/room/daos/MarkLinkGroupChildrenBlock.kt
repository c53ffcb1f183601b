/*
 * Runs one statement with seq then linkGroupId in slots 1 and 2, stepping it once without reading
 * any row.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

internal suspend fun markLinkGroupChildrenBlock(
    connection: SQLiteConnection,
    sql: String,
    seq: Long,
    linkGroupId: Long,
) {
    connection.prepare(sql).use { stmt ->
        var idx = 1
        stmt.bindLong(idx++, seq)
        stmt.bindLong(idx++, linkGroupId)
        stmt.step()
    }
}
