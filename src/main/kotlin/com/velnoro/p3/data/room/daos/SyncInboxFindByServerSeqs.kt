/*
 * Fetches the inbox rows whose sequence numbers the caller's query selects, decoding each row into
 * a SyncInboxEntity. The seqs are bound before the twelve column positions are looked up by name.
 * Rows are then stepped one at a time into a list, and the statement is closed on every exit path.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SyncInboxEntity

@Suppress("UNCHECKED_CAST")
private suspend fun `findByServerSeqsSyncInbox_SyncInboxDao_Impl`(
	__connection: SQLiteConnection,
	sql: String,
	seqs: List<Long>,
): List<SyncInboxEntity> {
	val _stmt: SQLiteStatement = __connection.prepare(sql)
	try {
		// Each seq takes the next placeholder, starting at 1. For example, seqs [7, 9] bind 7 at
		// index 1 and 9 at index 2, so the SQL must hold as many placeholders as the list has
		// entries.
		var _argIndex: Int = 1
		for (_item: Long in seqs) {
			_stmt.bindLong(_argIndex, _item)
			_argIndex++
		}
		// Looking up positions by name lets the query list columns in any order. A missing column
		// throws here, before stepping begins.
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
			val _item_1: SyncInboxEntity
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
			// The deleted flag is stored as an integer; 0 maps to false and any nonzero value maps
			// to true.
			_tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
			_tmpDeleted = _tmp != 0
			val _tmpUpdatedAtMs: Long
			_tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
			val _tmpWriterDeviceId: String
			_tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
			val _tmpReceivedAtMs: Long
			_tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
			// The blocker type and key are the only nullable fields, so a NULL in either column
			// becomes null instead of being read as text.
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
			// The constructor takes its arguments by position, so this order must track the
			// SyncInboxEntity parameter list.
			_item_1 = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
			_result.add(_item_1)
		}
		// Rows come back in the order the query gives them, not in the order of seqs. A seq with
		// no stored row is simply absent from the list.
		return _result
	} finally {
		_stmt.close()
	}
}
