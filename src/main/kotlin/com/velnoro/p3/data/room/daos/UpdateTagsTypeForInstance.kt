/*
 * Binds a converted source type and an id into the given SQL by position and executes it a single
 * time.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal fun updateTagsTypeForInstance(connection: SQLiteConnection, sql: String, dao: SourceInstanceDao_Impl, newType: SourceTypeEntity, id: Long): Unit {
    val stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        val _tmp: String = dao.__converters.fromSourceEnumToString(newType)
        stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        stmt.bindLong(_argIndex, id)
        // Returns nothing, and the outcome of step is not read.
        stmt.step()
    } finally {
        stmt.close()
    }
}
