/*
 * Runs a query whose parameters are the given row ids and maps each returned row into a
 * MarkedListRow, releasing the statement in finally. The result list keeps the query's row order
 * and is empty when no rows match.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "SENSELESS_COMPARISON", "UNCHECKED_CAST")
internal class CollectionDirtyDaoMarkedTagLists(
  private val _sql: String,
  private val rowIds: List<Long>,
) : suspend (SQLiteConnection) -> List<MarkedListRow> {
  override suspend fun invoke(_connection: SQLiteConnection): List<MarkedListRow> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholder numbering starts at 1; for [2, 8], 2 binds at 1 and 8 at 2, and an empty list
      // binds nothing.
      var _argIndex: Int = 1
      for (_item: Long in rowIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // Columns are taken by fixed index, so the select list must be row id, playlist name,
      // playlist id, then parent playlist id.
      val _columnIndexOfRowId: Int = 0
      val _columnIndexOfPlaylistName: Int = 1
      val _columnIndexOfPlaylistId: Int = 2
      val _columnIndexOfCollParentPlaylistId: Int = 3
      val _result: MutableList<MarkedListRow> = mutableListOf()
      while (_stmt.step()) {
        val _item_1: MarkedListRow
        val _tmpRowId: Long
        _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
        val _tmpPlaylistName: String
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        val _tmpCollParentPlaylistId: String
        _tmpCollParentPlaylistId = _stmt.getText(_columnIndexOfCollParentPlaylistId)
        _item_1 = MarkedListRow(_tmpRowId, _tmpPlaylistName, _tmpPlaylistId,
            _tmpCollParentPlaylistId)
        _result.add(_item_1)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
