/*
 * Runs a caller-supplied SQL query with one text parameter, the given source type turned into a
 * string, and maps every result row into a SourceInstanceEntity. Column positions are looked up by
 * name once, before the row loop, so the query must return columns named id, type, sync_key,
 * status, name, root_path, updated_at, pending_changes and last_successful_sync_at, in any order.
 * The type and status text and the two timestamp longs go through the converters held by the
 * passed SourceInstanceDao_Impl. The statement is closed in the finally block whether reading
 * succeeds or throws.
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
public suspend fun getByTypeQuery(
  _connection: SQLiteConnection,
  sql: String,
  source_instance_dao_impl: SourceInstanceDao_Impl,
  type: SourceTypeEntity,
): List<SourceInstanceEntity> {
  // The prepared statement belongs to this function, and the try/finally below releases it even
  // when binding, a converter or a row read throws.
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // The type is bound through the same converter object that turns the stored type column back
    // into an enum below, so the filter and the read-back use one mapping.
    val _tmp: String = source_instance_dao_impl.__converters.fromSourceEnumToString(type)
    _stmt.bindText(_argIndex, _tmp)
    // getColumnIndexOrThrow fails before any row is read if a name is missing from the result,
    // instead of partway through the rows.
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
    // Each step() moves to the next row, and an empty result skips the loop and returns an empty
    // list.
    while (_stmt.step()) {
      val _item: SourceInstanceEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpType: SourceTypeEntity
      val _tmp_1: String
      _tmp_1 = _stmt.getText(_columnIndexOfType)
      _tmpType = source_instance_dao_impl.__converters.fromStringToSourceEnum(_tmp_1)
      val _tmpSyncKey: String
      _tmpSyncKey = _stmt.getText(_columnIndexOfSyncKey)
      val _tmpStatus: SourceStatusEntity
      val _tmp_2: String
      _tmp_2 = _stmt.getText(_columnIndexOfStatus)
      _tmpStatus = source_instance_dao_impl.__converters.fromStringToSourceStatusEntity(_tmp_2)
      // name and root_path keep SQL NULL as Kotlin null, while id, type, sync_key and status are
      // read with no null check.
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
      val _tmp_3: Long?
      if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
        _tmp_3 = null
      } else {
        _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
      }
      // A NULL updated_at reaches the converter as a null Long.
      _tmpUpdatedAt = source_instance_dao_impl.__converters.fromLongToInstant(_tmp_3)
      val _tmpPendingChanges: Int
      // pending_changes is read as a 64-bit value and narrowed with toInt(), which keeps only the
      // low 32 bits.
      _tmpPendingChanges = _stmt.getLong(_columnIndexOfPendingChanges).toInt()
      val _tmpLastSuccessfulSyncAt: Instant?
      val _tmp_4: Long?
      if (_stmt.isNull(_columnIndexOfLastSuccessfulSyncAt)) {
        _tmp_4 = null
      } else {
        _tmp_4 = _stmt.getLong(_columnIndexOfLastSuccessfulSyncAt)
      }
      _tmpLastSuccessfulSyncAt = source_instance_dao_impl.__converters.fromLongToInstant(_tmp_4)
      // Values are passed by position, so their order must match the SourceInstanceEntity
      // constructor parameters.
      _item = SourceInstanceEntity(_tmpId,_tmpType,_tmpSyncKey,_tmpStatus,_tmpName,_tmpRootPath,_tmpUpdatedAt,_tmpPendingChanges,_tmpLastSuccessfulSyncAt)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
