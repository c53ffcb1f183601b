/*
 * Runs a query limited by a bound row count and turns each result row into a CollectionDirtyEntity
 * of table name, row id and sequence number, in the order the query returns them.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CollectionDirtyEntity

@Suppress("CAST_NEVER_SUCCEEDS", "SENSELESS_COMPARISON", "UNCHECKED_CAST")
internal class CollectionDirtyDaoNext(
  private val _sql: String,
  private val limit: Int,
) : suspend (SQLiteConnection) -> List<CollectionDirtyEntity> {
  override suspend fun invoke(_connection: SQLiteConnection): List<CollectionDirtyEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The Int limit is widened to Long for binding; a limit of 50 binds 50L at placeholder 1.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Columns are located by name, so their order in the select list is free, but a missing
      // column throws before any row is read.
      val _columnIndexOfTbl: Int = getColumnIndexOrThrow(_stmt, "tbl")
      val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "row_id")
      val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
      val _result: MutableList<CollectionDirtyEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: CollectionDirtyEntity
        val _tmpTbl: String
        _tmpTbl = _stmt.getText(_columnIndexOfTbl)
        val _tmpRowId: Long
        _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
        val _tmpSeq: Long
        _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
        _item = CollectionDirtyEntity(_tmpTbl,_tmpRowId,_tmpSeq)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
