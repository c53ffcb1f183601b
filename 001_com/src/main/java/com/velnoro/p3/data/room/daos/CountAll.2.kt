package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun countAll(sql: String): suspend (SQLiteConnection) -> Long = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        val _result: Long
        // With no result row this returns 0. Otherwise only the first column of the first row is
        // read.
        if (_stmt.step()) {
            val _tmp: Long
            _tmp = _stmt.getLong(0)
            _result = _tmp
        } else {
            _result = 0L
        }
        _result
    } finally {
        _stmt.close()
    }
}
