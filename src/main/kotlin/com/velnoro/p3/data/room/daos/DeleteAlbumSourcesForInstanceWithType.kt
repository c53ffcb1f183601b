/*
 * Returns a suspend lambda that does nothing until a caller invokes it with a connection. It then
 * prepares sql, binds id and the converted newType, runs one step, and closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal fun deleteAlbumSourcesForInstanceWithType(
    sql: String,
    id: Long,
    dao: SourceInstanceDao_Impl,
    newType: SourceTypeEntity,
): suspend (SQLiteConnection) -> Unit = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        // Placeholders are 1-based, so sql must put the id parameter first and the type parameter
        // second.
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        val _tmp: String = dao.__converters.fromSourceEnumToString(newType)
        _stmt.bindText(_argIndex, _tmp)
        _stmt.step()
    } finally {
        // Closing in finally releases the statement even when binding, conversion or step throws.
        _stmt.close()
    }
}
