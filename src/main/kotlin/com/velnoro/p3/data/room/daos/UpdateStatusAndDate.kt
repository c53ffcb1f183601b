/*
 * Runs one prepared SQL statement with a converted status, an update time and a row id bound as
 * parameters 1 to 3, closing the statement even if binding or execution throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import kotlin.time.Instant

internal fun updateStatusAndDate(connection: SQLiteConnection, sql: String, dao: SourceInstanceDao_Impl, status: SourceStatusEntity, updatedAt: Instant, id: Long): Unit {
    val stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        val _tmp: String = dao.__converters.fromSourceStatusEntityToString(status)
        stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        // A null result from the instant converter binds SQL NULL instead of a number.
        val _tmp_1: Long? = dao.__converters.instantToLong(updatedAt)
        if (_tmp_1 == null) {
            stmt.bindNull(_argIndex)
        } else {
            stmt.bindLong(_argIndex, _tmp_1)
        }
        _argIndex = 3
        stmt.bindLong(_argIndex, id)
        stmt.step()
    } finally {
        stmt.close()
    }
}
