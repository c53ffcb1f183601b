/*
 * Runs the given SQL once to write an album id, which may be null, for the row picked by source
 * type, source id and id at source. The DAO's converters turn the enum into text.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.SourceTypeEntity

suspend fun updateAlbumId(
    connection: SQLiteConnection,
    _sql: String,
    albumId: Long?,
    _context: SourceTrackDao_Impl,
    sourceType: SourceTypeEntity,
    sourceId: Long,
    idAtSource: String,
) {
    val _stmt = connection.prepare(_sql)
    try {
        var _argIndex = 1
        // A null album id is bound as SQL NULL rather than skipped, so the later placeholder
        // numbers stay fixed at 2 to 4.
        if (albumId == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindLong(_argIndex, albumId)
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
