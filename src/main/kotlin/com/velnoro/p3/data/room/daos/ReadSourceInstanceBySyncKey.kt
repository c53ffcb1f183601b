/*
 * Fetches at most one SourceInstanceEntity by binding a text sync key into the given SQL and
 * mapping the first row it returns. Column positions are found by name first, then the single row
 * is read, with enum and timestamp columns converted through the dao's converters. No match gives
 * null. The prepared statement lives only for this call and is closed whatever the outcome.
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
 * Only __converters is taken from dao. The caller keeps _connection, and sql must hold the
 * placeholder that syncKey is bound to.
 */
public fun readSourceInstanceBySyncKey(
  dao: SourceInstanceDao_Impl,
  _connection: SQLiteConnection,
  sql: String,
  syncKey: String,
): SourceInstanceEntity? {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // Parameter numbering starts at 1, so syncKey is bound as text to the first placeholder.
    // Comparison rules such as case sensitivity come from the SQL, not from this code.
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, syncKey)
    // Each required column is resolved by name before stepping, so a query that omits one throws
    // here, before any data is read.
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
    // A single step reads just the first row. If several rows share the key, only the first one
    // the query yields is returned; if none match, the result is null.
    val _result: SourceInstanceEntity?
    if (_stmt.step()) {
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpType: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfType)
      _tmpType = dao.__converters.fromStringToSourceEnum(_tmp)
      val _tmpSyncKey: String
      // sync_key is read back from the row rather than reused from the argument, so the entity
      // holds exactly what the database stored.
      _tmpSyncKey = _stmt.getText(_columnIndexOfSyncKey)
      val _tmpStatus: SourceStatusEntity
      val _tmp_1: String
      _tmp_1 = _stmt.getText(_columnIndexOfStatus)
      _tmpStatus = dao.__converters.fromStringToSourceStatusEntity(_tmp_1)
      // Name and root_path are nullable. isNull is checked before getText, so a NULL column
      // becomes null rather than being read as text.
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
      // updated_at and last_successful_sync_at share one pattern: null or the raw Long goes to
      // fromLongToInstant, which builds the Instant?.
      _tmpUpdatedAt = dao.__converters.fromLongToInstant(_tmp_2)
      val _tmpPendingChanges: Int
      // pending_changes is narrowed from Long to Int with toInt, keeping only the low 32 bits.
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
    // The finally block closes the statement on success, when no row is found, and when any step
    // above throws.
    _stmt.close()
  }
}
