/*
 * Runs a caller-supplied query with five bound filters, two of them enum values bound as converter
 * text, and maps every result row into a SourceTrackAddedAtRow list in row order. An empty result
 * gives an empty list.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

internal suspend fun SourceTrackPlaylistPositionDao_Impl.getAddedAtsOnSourceTracks(
    _connection: SQLiteConnection,
    _sql: String,
    tagSource: SourceTypeEntity,
    tagSourceId: Long,
    tagIdAtSource: String,
    trackSourceType: SourceTypeEntity,
    trackSourceId: Long,
): List<SourceTrackAddedAtRow> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, tagSourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex = 4
        val _tmp_1: String = __converters.fromSourceEnumToString(trackSourceType)
        _stmt.bindText(_argIndex, _tmp_1)
        _argIndex = 5
        _stmt.bindLong(_argIndex, trackSourceId)
        // Columns are read by fixed positions 0, 1 and 2, so the query's select list must put the
        // track id text, source track id and added-at value in that order.
        val _columnIndexOfTrackTrackId: Int = 0
        val _columnIndexOfSourceTrackId: Int = 1
        val _columnIndexOfAddedAt: Int = 2
        val _result: MutableList<SourceTrackAddedAtRow> = mutableListOf()
        while (_stmt.step()) {
            val _item: SourceTrackAddedAtRow
            val _tmpTrackTrackId: String
            _tmpTrackTrackId = _stmt.getText(_columnIndexOfTrackTrackId)
            val _tmpSourceTrackId: Long
            _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
            // addedAt is read as a nullable Long so that a SQL NULL reaches the converter instead
            // of being read as 0.
            val _tmpAddedAt: Long?
            if (_stmt.isNull(_columnIndexOfAddedAt)) {
                _tmpAddedAt = null
            } else {
                _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
            }
            val _tmp_2: Instant? = __converters.fromLongToInstant(_tmpAddedAt)
            // A null Instant aborts the whole call with IllegalStateException; rows already
            // collected are discarded, and the finally block still closes the statement.
            if (_tmp_2 == null) {
                error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
            } else {
                _item = SourceTrackAddedAtRow(
                    idAtSource = _tmpTrackTrackId,
                    sourceTrackId = _tmpSourceTrackId,
                    addedAt = _tmp_2,
                )
            }
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}
