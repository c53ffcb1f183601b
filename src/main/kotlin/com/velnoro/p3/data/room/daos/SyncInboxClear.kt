/*
 * Prepares the caller's SQL on the given connection, steps it once to run it, and closes the
 * statement even if stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
private suspend fun `clearSyncInbox_SyncInboxDao_Impl`(
	__connection: SQLiteConnection,
	sql: String,
) {
	val _stmt: SQLiteStatement = __connection.prepare(sql)
	try {
		_stmt.step()
	} finally {
		_stmt.close()
	}
}
