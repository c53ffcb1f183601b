/*
 * Prepares [sql], binds entity id, key and value to parameters 1 to 3 in that order, and steps the
 * statement once without reading any result.
 */
package com.velnoro.p3.data.local.dao

import androidx.sqlite.SQLiteConnection

/**
 * Runs [sql] with three text parameters bound.
 */
class ExecuteMetadataInsert(
	private val sql: String,
	private val entityId: String,
	private val metaKey: String,
	private val metaValue: String,
) {
	suspend fun invokeOnConnection(connection: SQLiteConnection) {
		val _stmt = connection.prepare(sql)
		try {
			var _argIndex = 1
			_stmt.bindText(_argIndex, entityId)
			_argIndex = 2
			_stmt.bindText(_argIndex, metaKey)
			_argIndex = 3
			_stmt.bindText(_argIndex, metaValue)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}
}
