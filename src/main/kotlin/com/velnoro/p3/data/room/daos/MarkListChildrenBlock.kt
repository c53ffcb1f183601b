/*
 * Runs one statement keyed by tagSource, sourceId and tagIdAtSource, with seq first. The SQL must
 * have exactly nine placeholders in the order the bindings follow. It is stepped once and nothing
 * is read back.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

internal suspend fun markListChildrenBlock(
    connection: SQLiteConnection,
    sql: String,
    seq: Long,
    tagSource: String,
    sourceId: Long,
    tagIdAtSource: String,
) {
    connection.prepare(sql).use { stmt ->
        // Bind in order of ?-placeholders: seq, (tagSource, sourceId, tagIdAtSource) x2, then sourceId, tagIdAtSource.
        var idx = 1
        stmt.bindLong(idx++, seq)
        stmt.bindText(idx++, tagSource); stmt.bindLong(idx++, sourceId); stmt.bindText(idx++, tagIdAtSource)
        stmt.bindText(idx++, tagSource); stmt.bindLong(idx++, sourceId); stmt.bindText(idx++, tagIdAtSource)
        stmt.bindLong(idx++, sourceId); stmt.bindText(idx++, tagIdAtSource)
        stmt.step()
    }
}
