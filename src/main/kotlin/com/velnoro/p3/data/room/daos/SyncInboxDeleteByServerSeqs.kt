/*
 * Binds each sequence number to placeholders 1, 2, 3… in list order, steps the delete once, and
 * returns the connection's changed-row total read right after that step.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
private suspend fun `deleteSyncInboxByServerSeqs_SyncInboxDao_Impl`(
	__connection: SQLiteConnection,
	sql: String,
	seqs: List<Long>,
): Int {
	val _stmt: SQLiteStatement = __connection.prepare(sql)
	try {
		// The SQL needs exactly one placeholder per list entry; for example, three seqs fill
		// indices 1 to 3.
		var _argIndex: Int = 1
		for (_item: Long in seqs) {
			_stmt.bindLong(_argIndex, _item)
			_argIndex++
		}
		_stmt.step()
		val _result: Int = getTotalChangedRows(__connection).toInt()
		return _result
	} finally {
		_stmt.close()
	}
}
