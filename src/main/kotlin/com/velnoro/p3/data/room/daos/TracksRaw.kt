/*
 * Runs a raw query whose arguments are bound by the query's own binding function. Each row is
 * turned into a TrackEntity by the DAO's statement converter, and the statement is closed in
 * finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.TrackEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantNullableReturnType", "USELESS_CAST")
public fun tracksRaw(
  dao: TrackDao_Impl,
  connection: SQLiteConnection,
  sql: String,
  query: RoomRawQuery
): List<TrackEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // Arguments must be bound before the first step() so that the query runs with them.
    query.getBindingFunction().invoke(_stmt)
    val _result: MutableList<TrackEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: TrackEntity
      _item = dao.__entityStatementConverter_comVelnoroP3DataRoomEntitiesTrackEntity(_stmt)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
