/*
 * Defers all work to the returned suspend lambda, which prepares sql on the connection it
 * receives. It fills the first placeholder with id and the second with newType as text, then steps
 * once.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal fun deleteTagUsageStatsForInstanceWithType(
    sql: String,
    id: Long,
    dao: SourceInstanceDao_Impl,
    newType: SourceTypeEntity,
): suspend (SQLiteConnection) -> Unit = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        // The enum is bound as text through the DAO's converter, so sql compares against whatever
        // string fromSourceEnumToString yields for newType.
        val _tmp: String = dao.__converters.fromSourceEnumToString(newType)
        _stmt.bindText(_argIndex, _tmp)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
