/*
 * Executes one prepared write statement that takes a sequence number and a track id, closing the
 * statement whether or not execution succeeds.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

// Binds seq first, then the same track id to the two remaining placeholders.
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
internal class CollectionDirtyDaoMarkTrackListChildren(
  private val _sql: String,
  private val seq: Long,
  private val trackId: Long,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(_connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, seq)
      _argIndex = 2
      _stmt.bindLong(_argIndex, trackId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, trackId)
      // A single step runs the write; the returned row flag is discarded.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
