/*
 * Fetches every row matching one bound attempt threshold and maps each to a SyncInboxEntity, with
 * no row limit applied here. Columns are located by name before stepping and rows are read by
 * those indexes. The statement is closed in the finally block even if mapping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SyncInboxEntity

public suspend fun terminalRows(
  connection: SQLiteConnection,
  sql: String,
  maxAttempts: Int,
): List<SyncInboxEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    val _argIndex: Int = 1
    // maxAttempts is the only value bound, at placeholder 1; with no matching rows the loop never
    // runs and an empty list is returned.
    _stmt.bindLong(_argIndex, maxAttempts.toLong())
    // getColumnIndexOrThrow fails fast when a named column is absent from the result, so renaming
    // a column in the query or schema breaks this mapper at that lookup.
    val _columnIndexOfServerSeq: Int = getColumnIndexOrThrow(_stmt, "server_seq")
    val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
    val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
    val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
    val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
    val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "received_at_ms")
    val _columnIndexOfBlockedOnType: Int = getColumnIndexOrThrow(_stmt, "blocked_on_type")
    val _columnIndexOfBlockedOnKey: Int = getColumnIndexOrThrow(_stmt, "blocked_on_key")
    val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
    val _columnIndexOfFirstDeferredAtMs: Int = getColumnIndexOrThrow(_stmt, "first_deferred_at_ms")
    val _result: MutableList<SyncInboxEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: SyncInboxEntity
      val _tmpServerSeq: Long
      _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq)
      val _tmpEntityType: String
      _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
      val _tmpEntityKey: String
      _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
      val _tmpPayloadJson: String
      _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
      val _tmpDeleted: Boolean
      val _tmp: Int
      // A nonzero integer in deleted reads as true, so 0 gives false and 1 or 2 gives true.
      _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
      _tmpDeleted = _tmp != 0
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      val _tmpWriterDeviceId: String
      _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
      val _tmpReceivedAtMs: Long
      _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
      // blocked_on_type and blocked_on_key are checked with isNull because they may be NULL; the
      // remaining columns are read directly into non-null values.
      val _tmpBlockedOnType: String?
      if (_stmt.isNull(_columnIndexOfBlockedOnType)) {
        _tmpBlockedOnType = null
      } else {
        _tmpBlockedOnType = _stmt.getText(_columnIndexOfBlockedOnType)
      }
      val _tmpBlockedOnKey: String?
      if (_stmt.isNull(_columnIndexOfBlockedOnKey)) {
        _tmpBlockedOnKey = null
      } else {
        _tmpBlockedOnKey = _stmt.getText(_columnIndexOfBlockedOnKey)
      }
      val _tmpAttemptCount: Int
      // attempt_count is read as a Long and narrowed to Int for the entity.
      _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
      val _tmpFirstDeferredAtMs: Long
      _tmpFirstDeferredAtMs = _stmt.getLong(_columnIndexOfFirstDeferredAtMs)
      // The twelve values are passed by position, so their order must match SyncInboxEntity's
      // constructor.
      _item = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
