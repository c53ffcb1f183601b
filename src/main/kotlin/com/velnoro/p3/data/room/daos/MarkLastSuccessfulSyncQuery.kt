/*
 * Runs a caller-supplied SQL statement with the converted completion time at position 1 and the id
 * at position 2. It steps the statement once and closes it in a finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.time.Instant

@Suppress("UNCHECKED_CAST")
public suspend fun markLastSuccessfulSyncQuery(
  _connection: SQLiteConnection,
  sql: String,
  source_instance_dao_impl: SourceInstanceDao_Impl,
  completedAt: Instant,
  id: Long,
) {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    val _tmp: Long? = source_instance_dao_impl.__converters.instantToLong(completedAt)
    // When the converter returns null for the instant, position 1 is bound as SQL NULL.
    if (_tmp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindLong(_argIndex, _tmp)
    }
    _argIndex = 2
    _stmt.bindLong(_argIndex, id)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
