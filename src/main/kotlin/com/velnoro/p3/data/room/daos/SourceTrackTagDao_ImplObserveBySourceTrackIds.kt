/*
 * Loads the SourceTrackTagEntity rows that match a list of source track ids. Each id is bound in
 * list order, and the needed column indexes are looked up once. Each result row is then read,
 * converted through the DAO's converters and added to the returned list. The statement is closed
 * in the finally block, whether mapping succeeds or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun observeBySourceTrackIds(
  connection: SQLiteConnection,
  dao: SourceTrackTagDao_Impl,
  sql: String,
  sourceTrackIds: List<Long>,
): List<SourceTrackTagEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // Ids go to placeholders 1 to n in order; for example, [7, 9] binds 7 to placeholder 1 and 9
    // to placeholder 2. The query text must hold exactly that many placeholders, and an empty list
    // binds nothing.
    for (_item: Long in sourceTrackIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // Each lookup throws if the query's result lacks that column, before any row is read.
    val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
    val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _result: MutableList<SourceTrackTagEntity> = mutableListOf()
    while (_stmt.step()) {
      val _entity: SourceTrackTagEntity
      val _tmpSourceTrackId: Long
      _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
      val _tmpTagSource: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfTagSource)
      _tmpTagSource = dao.__converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpTagIdAtSource: String
      _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      val _tmpStatus: CrossRefStatus
      val _statusText: String
      _statusText = _stmt.getText(_columnIndexOfStatus)
      _tmpStatus = dao.__CrossRefStatus_stringToEnum(_statusText)
      _entity =
          SourceTrackTagEntity(_tmpSourceTrackId, _tmpTagSource, _tmpSourceId, _tmpTagIdAtSource,
              _tmpStatus)
      _result.add(_entity)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
