/*
 * Returns a SourceInstanceEntity for every row the caller-supplied query yields after a
 * SourceTypeEntity filter is bound to its first placeholder. The enum is turned into text with
 * __converters.fromSourceEnumToString before binding, and each row's type text goes back through
 * fromStringToSourceEnum, so the two directions of that converter pair must agree for filtering
 * and reading to match. Rows are mapped into a list in the order the query returns them, with the
 * same column handling as the unfiltered list query. The statement is closed in finally whether
 * mapping succeeds or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

internal suspend fun SourceInstanceDao_Impl.observeByTypeQuery(
  _sql: String,
  type: SourceTypeEntity,
  _connection: SQLiteConnection,
): List<SourceInstanceEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The filter is bound as the converter's text form rather than as the enum itself, since
      // SQLite statements accept only primitive bind values.
      val _tmp: String = __converters.fromSourceEnumToString(type)
      _stmt.bindText(_argIndex, _tmp)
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
      // When nothing matches, the loop exits at once and an empty list is returned.
      while (_stmt.step()) {
        val _item: SourceInstanceEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpType: SourceTypeEntity
        val _tmp_1: String
        _tmp_1 = _stmt.getText(_columnIndexOfType)
        _tmpType = __converters.fromStringToSourceEnum(_tmp_1)
        val _tmpSyncKey: String
        _tmpSyncKey = _stmt.getText(_columnIndexOfSyncKey)
        val _tmpStatus: SourceStatusEntity
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfStatus)
        _tmpStatus = __converters.fromStringToSourceStatusEntity(_tmp_2)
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
        // updated_at is read as a Long only when it is non-NULL. The nullable Long is then passed
        // to fromLongToInstant, which produces the Instant in both cases.
        val _tmpUpdatedAt: Instant?
        val _tmp_3: Long?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
        }
        _tmpUpdatedAt = __converters.fromLongToInstant(_tmp_3)
        val _tmpPendingChanges: Int
        // pending_changes is read as a Long and narrowed with toInt(), which drops all but the low
        // 32 bits.
        _tmpPendingChanges = _stmt.getLong(_columnIndexOfPendingChanges).toInt()
        val _tmpLastSuccessfulSyncAt: Instant?
        val _tmp_4: Long?
        if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAt)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAt)
        }
        _tmpLastSuccessfulSyncAt = __converters.fromLongToInstant(_tmp_4)
        _item =
            SourceInstanceEntity(_tmpId,_tmpType,_tmpSyncKey,_tmpStatus,_tmpName,_tmpRootPath,_tmpUpdatedAt,_tmpPendingChanges,_tmpLastSuccessfulSyncAt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
}
