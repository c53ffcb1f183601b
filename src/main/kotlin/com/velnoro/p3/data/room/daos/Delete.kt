/*
 * Executes caller-supplied SQL once with four positional arguments, then closes the statement
 * whether or not a step throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun delete(
    connection: SQLiteConnection,
    sql: String,
    sourceTrackId: Long,
    _this: SourceTrackTagDao_Impl,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, sourceTrackId)
    _argIndex = 2
    // tagSource is bound at position 2 as the text the DAO's converter produces, not as the enum
    // itself.
    val _tmp: String = _this.__converters.fromSourceEnumToString(tagSource)
    _stmt.bindText(_argIndex, _tmp)
    _argIndex = 3
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 4
    _stmt.bindText(_argIndex, tagIdAtSource)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
