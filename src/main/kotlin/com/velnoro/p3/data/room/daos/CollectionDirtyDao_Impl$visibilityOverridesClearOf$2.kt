/*
 * Prepares the given SQL, binds row ids and then busy ids as numbered parameters, and steps
 * through every result row. It returns column 0 of each row as a Long list. The finally block
 * closes the statement on success and on failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class VisibilityOverridesClearOfStatement(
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
