/*
 * Loads the SourceInstanceEntity rows whose ids are bound, one per placeholder, into the given
 * SQL, and returns them as a list in the statement's order. Each entry of rowIds fills the next
 * placeholder in turn. Columns are then resolved by name and each row is mapped through the dao's
 * converters, as in the single-row readers. The statement is prepared and closed here, and an
 * empty result gives an empty list.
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
 * The dao is used for __converters only. sql must contain one placeholder for each entry in
 * rowIds, and the caller keeps the connection.
 */
public fun readSourceInstancesByRowIds(
  dao: SourceInstanceDao_Impl,
  _connection: SQLiteConnection,
  sql: String,
  rowIds: List<Long>,
): List<SourceInstanceEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // Binding starts at 1 because SQLite parameters are 1-based. With rowIds [7, 9], 7 goes to
    // placeholder 1 and 9 to placeholder 2, leaving _argIndex at 3.
    var _argIndex: Int = 1
    // An empty rowIds binds nothing. Values are bound in list order and duplicates are bound as
    // given; how they affect the rows returned depends on sql.
    for (_item: Long in rowIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // Column lookup comes after binding and before the first step. A missing column throws before
    // any entity is built.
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
    // Rows are appended in the order step yields them, which follows the query's ordering, not the
    // order of rowIds.
    val _result: MutableList<SourceInstanceEntity> = mutableListOf()
    while (_stmt.step()) {
      // The loop variable is _item_1 because _item is already the binding loop's variable name in
      // this function.
      val _item_1: SourceInstanceEntity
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
      // Nullable text columns go through isNull before getText, so NULL becomes null in the
      // entity.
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
      _tmpUpdatedAt = dao.__converters.fromLongToInstant(_tmp_2)
      val _tmpPendingChanges: Int
      // toInt narrows the stored 64-bit value, keeping only its low 32 bits.
      _tmpPendingChanges = _stmt.getLong(_columnIndexOfPendingChanges).toInt()
      val _tmpLastSuccessfulSyncAt: Instant?
      val _tmp_3: Long?
      if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAt)) {
        _tmp_3 = null
      } else {
        _tmp_3 = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAt)
      }
      _tmpLastSuccessfulSyncAt = dao.__converters.fromLongToInstant(_tmp_3)
      _item_1 =
          SourceInstanceEntity(_tmpId,_tmpType,_tmpSyncKey,_tmpStatus,_tmpName,_tmpRootPath,_tmpUpdatedAt,_tmpPendingChanges,_tmpLastSuccessfulSyncAt)
      _result.add(_item_1)
    }
    return _result
  } finally {
    // The statement is closed in finally, so it is released after a normal return and after a
    // throw from binding, lookup or conversion.
    _stmt.close()
  }
}
