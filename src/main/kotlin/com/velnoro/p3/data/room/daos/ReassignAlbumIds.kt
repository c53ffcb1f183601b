/*
 * Runs the given SQL once with three groups of long arguments in numbered placeholders: one album
 * id, then the parent track ids, then the source album ids. It always closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

suspend fun reassignAlbumIds(
    connection: SQLiteConnection,
    _sql: String,
    albumId: Long,
    parentTrackIds: List<Long>,
    _inputSize: Int,
    fromAlbumIds: List<Long>,
) {
    val _stmt = connection.prepare(_sql)
    try {
        var _argIndex = 1
        _stmt.bindLong(_argIndex, albumId); _argIndex++
        for (_item in parentTrackIds) {
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        // The album id placeholders follow the parent track id placeholders.
        _argIndex = 2 + _inputSize
        for (_item in fromAlbumIds) {
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
