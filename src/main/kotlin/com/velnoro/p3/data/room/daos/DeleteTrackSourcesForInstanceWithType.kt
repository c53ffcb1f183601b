/*
 * Builds a suspend lambda that defers preparing sql until it receives a connection. It then binds
 * id first and newType's converted text second, and steps once.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal fun deleteTrackSourcesForInstanceWithType(
    sql: String,
    id: Long,
    dao: SourceInstanceDao_Impl,
    newType: SourceTypeEntity,
): suspend (SQLiteConnection) -> Unit = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        // Argument indices start at 1; a sql string whose placeholders are in the other order
        // would receive the id where it expects the type.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        val _tmp: String = dao.__converters.fromSourceEnumToString(newType)
        _stmt.bindText(_argIndex, _tmp)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
