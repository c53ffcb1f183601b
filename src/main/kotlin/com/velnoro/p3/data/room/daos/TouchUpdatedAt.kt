/*
 * Runs the given SQL once to write an update time for the row picked by source type, source id and
 * id at source. The DAO passed as _context supplies the converters that turn the Instant into a
 * number and the enum into text.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

suspend fun touchUpdatedAt(
    connection: SQLiteConnection,
    _sql: String,
    _context: SourceTrackDao_Impl,
    updatedAt: Instant,
    sourceType: SourceTypeEntity,
    sourceId: Long,
    idAtSource: String,
) {
    val _stmt = connection.prepare(_sql)
    try {
        var _argIndex = 1
        val _tmp = _context.__converters.instantToLong(updatedAt)
        // If the converter gives no number for the instant, placeholder 1 is bound as SQL NULL.
        if (_tmp == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, _context.__converters.fromSourceEnumToString(sourceType))
        _argIndex = 3
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 4
        _stmt.bindText(_argIndex, idAtSource)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
