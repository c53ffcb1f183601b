/*
 * Executes the supplied SQL once with parameter 1 as the new type's text form and parameter 2 as
 * the id.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal fun updateTrackPlaylistPositionsTypeForInstance(connection: SQLiteConnection, sql: String, dao: SourceInstanceDao_Impl, newType: SourceTypeEntity, id: Long): Unit {
    val stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        // The converter turns the enum into text so it can be bound with bindText.
        val _tmp: String = dao.__converters.fromSourceEnumToString(newType)
        stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        stmt.bindLong(_argIndex, id)
        stmt.step()
    } finally {
        stmt.close()
    }
}
