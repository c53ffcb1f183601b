/*
 * Executes an update supplied by the caller, with a timestamp, a source type and a source id bound
 * to its three parameters. It then reads the changed-row count from the connection.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

// Returns the number of rows changed by the update.
public suspend fun LibraryFolderDao_Impl.markAllInactiveForSource(
    _connection: SQLiteConnection,
    _sql: String,
    now: Instant,
    sourceType: SourceTypeEntity,
    sourceId: Long,
): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // The Instant converter returns a nullable Long, so a null conversion is bound as SQL NULL
    // instead of failing here.
    val _tmp: Long? = __converters.instantToLong(now)
    if (_tmp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindLong(_argIndex, _tmp)
    }
    _argIndex = 2
    val _tmp_1: String = __converters.fromSourceEnumToString(sourceType)
    _stmt.bindText(_argIndex, _tmp_1)
    _argIndex = 3
    _stmt.bindLong(_argIndex, sourceId)
    _stmt.step()
    // The count is read right after the single step on the same connection, so it is taken once
    // this statement has run.
    return getTotalChangedRows(_connection).toInt()
  } finally {
    _stmt.close()
  }
}
