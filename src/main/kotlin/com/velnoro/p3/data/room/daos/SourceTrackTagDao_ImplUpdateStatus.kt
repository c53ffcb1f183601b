/*
 * Writes a new status for one cross-reference row identified by four key values, executing the
 * statement once.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun updateStatus(
  connection: SQLiteConnection,
  dao: SourceTrackTagDao_Impl,
  sql: String,
  status: CrossRefStatus,
  sourceTrackId: Long,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
) {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // Status is bound first through the DAO's enum-to-string converter, so the query's placeholder
    // order is status, source track id, tag source, source id, tag id.
    _stmt.bindText(_argIndex, dao.__CrossRefStatus_enumToString(status))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceTrackId)
    _argIndex = 3
    _stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(tagSource))
    _argIndex = 4
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 5
    _stmt.bindText(_argIndex, tagIdAtSource)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
