/*
 * Executes the caller's SQL once with three positional parameters and ignores any result rows; the
 * prepared statement is closed in finally even when binding or stepping throws.
 */
package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.Converters
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

public suspend fun clearAlbumIdQuery(connection: SQLiteConnection, `query`: String,
    __converter: Converters, sourceType: SourceTypeEntity, sourceId: Long,
    idAtSource: String): Unit {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    // The enum goes in as text via Converters.
    _stmt.bindText(_argIndex, __converter.fromSourceEnumToString(sourceType))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, idAtSource)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
