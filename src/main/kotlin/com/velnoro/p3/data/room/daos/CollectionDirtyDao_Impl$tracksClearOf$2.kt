/*
 * Runs a prepared query on the given connection and returns the first column of each result row as
 * a list of Longs. Row ids are bound first, then busy ids, as numbered parameters. The statement
 * is closed even when binding or stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class TracksClearOfStatement(
    private val sql: String,
    private val rowIds: List<Long>,
    private val inputSize: Int,
    private val busy: List<Long>,
) {
    operator fun invoke(connection: SQLiteConnection): List<Long> {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            for (_item: Long in rowIds) {
                _stmt.bindLong(_argIndex, _item)
                _argIndex++
            }
            // busy ids are bound after all row ids
            _argIndex = 1 + inputSize
            for (_item_1: Long in busy) {
                _stmt.bindLong(_argIndex, _item_1)
                _argIndex++
            }
            val _result: MutableList<Long> = mutableListOf()
            while (_stmt.step()) {
                val _item_2: Long
                _item_2 = _stmt.getLong(0)
                _result.add(_item_2)
            }
            return _result
        } finally {
            _stmt.close()
        }
    }
}
