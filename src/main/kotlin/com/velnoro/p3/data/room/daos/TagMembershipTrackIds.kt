/*
 * Runs a query with no bound arguments and turns each result row into a TagMembershipTrackRow of
 * source, source id, local id and tag id. The statement is closed whether reading succeeds or
 * throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal fun readTagMembershipTrackIds(
    connection: SQLiteConnection,
    sql: String,
    impl: TrackDao_Impl
): List<TagMembershipTrackRow> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // Columns are read by position, so the SELECT must return source, source id, local id and
        // tag id in exactly this order.
        val _columnIndexOfSource: Int = 0
        val _columnIndexOfSourceId: Int = 1
        val _columnIndexOfLocalId: Int = 2
        val _columnIndexOfTagId: Int = 3
        val _result: MutableList<TagMembershipTrackRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TagMembershipTrackRow
          val _tmpSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSource)
          // The source column is stored as text and is mapped to SourceTypeEntity through the
          // converters shared on the DAO implementation.
          _tmpSource = impl.__converters.fromStringToSourceEnum(_tmp)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpTagId: Long
          _tmpTagId = _stmt.getLong(_columnIndexOfTagId)
          _item = TagMembershipTrackRow(_tmpSource,_tmpSourceId,_tmpLocalId,_tmpTagId)
          _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}
