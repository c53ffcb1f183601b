/*
 * Runs the given SQL with rowIds in the first inputSize slots and busy ids starting at slot
 * inputSize plus 1, and collects the first column of every result row as a Long.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

internal suspend fun libraryFoldersClearOfBlock(
    connection: SQLiteConnection,
    sql: String,
    rowIds: List<Long>,
    inputSize: Int,
    busy: List<Long>,
): List<Long> {
    connection.prepare(sql).use { stmt ->
        var idx = 1
        rowIds.forEach { stmt.bindLong(idx++, it) }
        idx = 1 + inputSize
        busy.forEach { stmt.bindLong(idx++, it) }
        val out = mutableListOf<Long>()
        while (stmt.step()) out.add(stmt.getLong(0))
        return out
    }
}
