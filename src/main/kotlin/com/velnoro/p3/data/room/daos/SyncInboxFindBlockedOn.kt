/*
 * Loads the inbox rows that the caller's query matches for one blocker type and key, and maps each
 * row to a SyncInboxEntity. The two strings are bound first. Column positions are then looked up
 * by name once, before any row is stepped. Each step decodes one row, and blocker columns that are
 * NULL stay null. The statement is closed whether the loop finishes or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SyncInboxEntity

@Suppress("UNCHECKED_CAST")
private suspend fun `findBlockedOnSyncInbox_SyncInboxDao_Impl`(
	__connection: SQLiteConnection,
	sql: String,
	blockedOnType: String,
	blockedOnKey: String,
): List<SyncInboxEntity> {
	val _stmt: SQLiteStatement = __connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		// blockedOnType fills placeholder 1 and blockedOnKey fills placeholder 2, so the SQL must
		// list its two conditions in that order.
		_stmt.bindText(_argIndex, blockedOnType)
		_argIndex = 2
		_stmt.bindText(_argIndex, blockedOnKey)
		// getColumnIndexOrThrow fails if the result set lacks the named column, so a query missing
		// any of these twelve columns throws before any row is read.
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
			// SQLite has no boolean type, so the flag arrives as an integer: 0 decodes as false
			// and any other value, such as 1, decodes as true.
			_tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
			_tmpDeleted = _tmp != 0
			val _tmpUpdatedAtMs: Long
			_tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
			val _tmpWriterDeviceId: String
			_tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
			val _tmpReceivedAtMs: Long
			_tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
			// Only the two blocker columns may hold NULL, so they are checked with isNull before
			// reading, and every other column is read directly.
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
			_tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
			val _tmpFirstDeferredAtMs: Long
			_tmpFirstDeferredAtMs = _stmt.getLong(_columnIndexOfFirstDeferredAtMs)
			// Values are passed by position, so their order must match the SyncInboxEntity
			// constructor parameters exactly.
			_item = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
			_result.add(_item)
		}
		// When nothing is blocked on this type and key, the caller gets an empty list rather than
		// null.
		return _result
	} finally {
		_stmt.close()
	}
}
