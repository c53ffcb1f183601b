/*
 * Looks up at most one SourceInstanceEntity by binding a numeric id into the given SQL and mapping
 * the first row returned. It uses the same column-name lookup and converter steps as the other
 * readers here, so the query must select all nine named columns. When no row matches, the result
 * is null rather than an exception. The statement is prepared and closed within this one call.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

/**
 * The dao supplies only __converters. The connection stays the caller's, and sql must carry the
 * placeholder that receives id.
 */
public fun readSourceInstanceById(
  dao: SourceInstanceDao_Impl,
  _connection: SQLiteConnection,
  sql: String,
  id: Long,
): SourceInstanceEntity? {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // SQLite numbers its bind parameters from 1, so id fills the first placeholder in sql. Any
    // further placeholders would be left unbound.
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, id)
    // Binding happens before the column lookup, but neither step advances the statement. Column
    // indices come from the result shape of the prepared query, not from the bound value.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfSyncKey: Int = getColumnIndexOrThrow(_stmt, "sync_key")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfRootPath: Int = getColumnIndexOrThrow(_stmt, "root_path")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _columnIndexOfPendingChanges: Int = getColumnIndexOrThrow(_stmt,
        "pending_changes")
    val _columnIndexOfLastSuccessfulSyncAt: Int =
        getColumnIndexOrThrow(_stmt, "last_successful_sync_at")
    // Only one step is taken, so only the first matching row is mapped; any later rows are never
    // read. A query that matches nothing gives null.
    val _result: SourceInstanceEntity?
    if (_stmt.step()) {
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpType: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfType)
      _tmpType = dao.__converters.fromStringToSourceEnum(_tmp)
      val _tmpSyncKey: String
      _tmpSyncKey = _stmt.getText(_columnIndexOfSyncKey)
      val _tmpStatus: SourceStatusEntity
      val _tmp_1: String
      _tmp_1 = _stmt.getText(_columnIndexOfStatus)
      _tmpStatus = dao.__converters.fromStringToSourceStatusEntity(_tmp_1)
      // getText is reached only after isNull reports a value, so a NULL name or root_path comes
      // back as null.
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
      // The converter receives a Long?. When updated_at is NULL it is handed null directly, and
      // whatever it returns for null becomes the entity's value.
      _tmpUpdatedAt = dao.__converters.fromLongToInstant(_tmp_2)
      val _tmpPendingChanges: Int
      // The stored integer is narrowed to Int with toInt, so only its low 32 bits are kept.
      _tmpPendingChanges = _stmt.getLong(_columnIndexOfPendingChanges).toInt()
      val _tmpLastSuccessfulSyncAt: Instant?
      val _tmp_3: Long?
      if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAt)) {
        _tmp_3 = null
      } else {
        _tmp_3 = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAt)
      }
      _tmpLastSuccessfulSyncAt = dao.__converters.fromLongToInstant(_tmp_3)
      _result =
          SourceInstanceEntity(_tmpId,_tmpType,_tmpSyncKey,_tmpStatus,_tmpName,_tmpRootPath,_tmpUpdatedAt,_tmpPendingChanges,_tmpLastSuccessfulSyncAt)
    } else {
      _result = null
    }
    return _result
  } finally {
    // Closing in finally frees the statement both after a normal return and when binding, lookup
    // or conversion throws.
    _stmt.close()
  }
}
