/*
 * Runs caller-supplied SQL with parentTrackId bound and maps each result row to a
 * SourceTrackTagEntity. Column positions are resolved by name once before iterating. Each row's
 * text columns are then turned back into enums through the DAO's converters. The statement is
 * closed in a finally block, including when mapping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun getActiveByParentTrackId(
    connection: SQLiteConnection,
    sql: String,
    parentTrackId: Long,
    _this: SourceTrackTagDao_Impl,
): List<SourceTrackTagEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, parentTrackId)
    // getColumnIndexOrThrow fails fast if the result lacks any of these five named columns, so the
    // SQL must select them.
    val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
    val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _result: MutableList<SourceTrackTagEntity> = mutableListOf()
    // Each true step yields one row; no rows gives an empty list.
    while (_stmt.step()) {
      val _item: SourceTrackTagEntity
      val _tmpSourceTrackId: Long
      _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
      val _tmpTagSource: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfTagSource)
      _tmpTagSource = _this.__converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpTagIdAtSource: String
      _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      val _tmpStatus: CrossRefStatus
      // Status uses the DAO's own string-to-CrossRefStatus helper, not the shared converters.
      _tmpStatus = _this.__CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
      _item =
          SourceTrackTagEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpStatus)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
