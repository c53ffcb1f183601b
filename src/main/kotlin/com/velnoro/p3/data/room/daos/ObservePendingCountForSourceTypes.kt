/*
 * Binds the id list twice as text parameters, runs the query and returns the first column of its
 * first row as an Int, or 0 when no row comes back.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun observePendingCountForSourceTypes(
    connection: SQLiteConnection,
    sql: String,
    sourceTypeIds: List<String>,
    inputSize: Int
): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        for (_item: String in sourceTypeIds) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        // The same ids are bound a second time, right after the first list.
        var _argIndex_1: Int = 1 + inputSize
        // With ids ["a","b"] and inputSize 2, the first loop fills positions 1 and 2 and this one
        // fills 3 and 4.
        for (_item_1: String in sourceTypeIds) {
            _stmt.bindText(_argIndex_1, _item_1)
            _argIndex_1++
        }
        return if (_stmt.step()) {
            _stmt.getLong(0).toInt()
        } else {
            0
        }
    } finally {
        _stmt.close()
    }
}
