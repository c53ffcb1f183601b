/*
 * Runs a caller-supplied SQL query on the given connection and maps every result row to a
 * SourceInstanceEntity, returning them in row order. Column positions are looked up by name once,
 * before stepping, so the query must expose all nine named columns but may order them freely. The
 * type and status text columns, and the two nullable integer timestamp columns, pass through
 * __converters; the other columns are read directly. The statement is closed on every path,
 * including when a lookup or a converter throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

internal suspend fun SourceInstanceDao_Impl.observeAllQuery(
  _sql: String,
  _connection: SQLiteConnection,
): List<SourceInstanceEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Each lookup throws if the named column is absent from the result, so a query selecting
      // fewer columns fails here before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfSyncKey: Int = getColumnIndexOrThrow(_stmt, "sync_key")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfRootPath: Int = getColumnIndexOrThrow(_stmt, "root_path")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfPendingChanges: Int = getColumnIndexOrThrow(_stmt, "pending_changes")
      val _columnIndexOfLastSuccessfulSyncAt: Int = getColumnIndexOrThrow(_stmt,
          "last_successful_sync_at")
      val _result: MutableList<SourceInstanceEntity> = mutableListOf()
      // step() advances one row and returns false after the last, so a query with no matching rows
      // yields an empty list rather than null.
      while (_stmt.step()) {
        val _item: SourceInstanceEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpType: SourceTypeEntity
        val _tmp: String
        // getText is read without a null check, unlike name and root_path, so type, sync_key and
        // status are expected to be non-null in every row.
        _tmp = _stmt.getText(_columnIndexOfType)
        _tmpType = __converters.fromStringToSourceEnum(_tmp)
        val _tmpSyncKey: String
        _tmpSyncKey = _stmt.getText(_columnIndexOfSyncKey)
        val _tmpStatus: SourceStatusEntity
        val _tmp_1: String
        _tmp_1 = _stmt.getText(_columnIndexOfStatus)
        _tmpStatus = __converters.fromStringToSourceStatusEntity(_tmp_1)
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
        _tmpUpdatedAt = __converters.fromLongToInstant(_tmp_2)
        val _tmpPendingChanges: Int
        // The stored 64-bit value is narrowed with toInt(), which keeps only the low 32 bits:
        // 4294967297 becomes 1.
        _tmpPendingChanges = _stmt.getLong(_columnIndexOfPendingChanges).toInt()
        val _tmpLastSuccessfulSyncAt: Instant?
        val _tmp_3: Long?
        if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAt)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAt)
        }
        _tmpLastSuccessfulSyncAt = __converters.fromLongToInstant(_tmp_3)
        _item =
            SourceInstanceEntity(_tmpId,_tmpType,_tmpSyncKey,_tmpStatus,_tmpName,_tmpRootPath,_tmpUpdatedAt,_tmpPendingChanges,_tmpLastSuccessfulSyncAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
}
