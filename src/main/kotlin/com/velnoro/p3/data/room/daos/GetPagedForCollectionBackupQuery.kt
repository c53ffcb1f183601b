/*
 * Runs a caller-supplied SQL query that takes a limit and an offset and maps each returned row
 * into a SourceInstanceEntity, giving one page of source instances per call. Columns are found by
 * name before the loop, so the result must include id, type, sync_key, status, name, root_path,
 * updated_at, pending_changes and last_successful_sync_at. Type, status and both timestamps are
 * converted through the converters of the passed SourceInstanceDao_Impl. The finally block closes
 * the statement on both normal return and failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

@Suppress("UNCHECKED_CAST")
public suspend fun getPagedForCollectionBackupQuery(
  _connection: SQLiteConnection,
  sql: String,
  limit: Int,
  offset: Int,
  source_instance_dao_impl: SourceInstanceDao_Impl,
): List<SourceInstanceEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // The limit goes to placeholder 1 and the offset to placeholder 2, so limit 50 and offset 100
    // bind 50 first, then 100, and the SQL must list them in that order.
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, offset.toLong())
    // A missing column name throws here, before any row is consumed.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfSyncKey: Int = getColumnIndexOrThrow(_stmt, "sync_key")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfRootPath: Int = getColumnIndexOrThrow(_stmt, "root_path")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _columnIndexOfPendingChanges: Int = getColumnIndexOrThrow(_stmt, "pending_changes")
    val _columnIndexOfLastSuccessfulSyncAt: Int = getColumnIndexOrThrow(_stmt, "last_successful_sync_at")
    val _result: MutableList<SourceInstanceEntity> = mutableListOf()
    // The list holds rows in the order the query returns them, and a page past the end gives an
    // empty list.
    while (_stmt.step()) {
      val _item: SourceInstanceEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpType: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfType)
      _tmpType = source_instance_dao_impl.__converters.fromStringToSourceEnum(_tmp)
      val _tmpSyncKey: String
      _tmpSyncKey = _stmt.getText(_columnIndexOfSyncKey)
      val _tmpStatus: SourceStatusEntity
      val _tmp_1: String
      _tmp_1 = _stmt.getText(_columnIndexOfStatus)
      _tmpStatus = source_instance_dao_impl.__converters.fromStringToSourceStatusEntity(_tmp_1)
      // Only name, root_path and the two timestamps are checked for NULL, and the other columns
      // are read directly.
      val _tmpName: String?
      if (_stmt.isNull(_columnIndexOfName)) {
        _tmpName = null
      } else {
        _tmpName = _stmt.getText(_columnIndexOfName)
      }
      val _tmpRootPath: String?
      if (_stmt.isNull(_columnIndexOfRootPath)) {
        _tmpRootPath = null
      } else {
        _tmpRootPath = _stmt.getText(_columnIndexOfRootPath)
      }
      val _tmpUpdatedAt: Instant?
      val _tmp_2: Long?
      if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
        _tmp_2 = null
      } else {
        _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
      }
      // A NULL updated_at is handed to the converter as a null Long.
      _tmpUpdatedAt = source_instance_dao_impl.__converters.fromLongToInstant(_tmp_2)
      val _tmpPendingChanges: Int
      // The stored count is read as a Long and narrowed to Int with toInt(), which keeps only its
      // low 32 bits.
      _tmpPendingChanges = _stmt.getLong(_columnIndexOfPendingChanges).toInt()
      val _tmpLastSuccessfulSyncAt: Instant?
      val _tmp_3: Long?
      if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAt)) {
        _tmp_3 = null
      } else {
        _tmp_3 = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAt)
      }
      _tmpLastSuccessfulSyncAt = source_instance_dao_impl.__converters.fromLongToInstant(_tmp_3)
      // Arguments are positional and must follow the constructor's parameter order.
      _item = SourceInstanceEntity(_tmpId,_tmpType,_tmpSyncKey,_tmpStatus,_tmpName,_tmpRootPath,_tmpUpdatedAt,_tmpPendingChanges,_tmpLastSuccessfulSyncAt)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
