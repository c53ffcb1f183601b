/*
 * Runs a caller-supplied SQL statement with two numeric arguments and turns each result row into a
 * CollectionDirtyEntity built from its tbl, row_id and seq columns. The statement is prepared,
 * bound, read and closed within this one call.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CollectionDirtyEntity

public suspend fun nextAfterQuery(
  connection: SQLiteConnection,
  sql: String,
  afterSeq: Long,
  limit: Int,
): List<CollectionDirtyEntity> {
  val _stmtAndReturn: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmtAndReturn.bindLong(_argIndex, afterSeq)
    _argIndex = 2
    // The limit is widened to Long for binding; with afterSeq 5 and limit 10, placeholder 1 gets 5
    // and placeholder 2 gets 10.
    _stmtAndReturn.bindLong(_argIndex, limit.toLong())
    // Column positions are found once by name before stepping, and this throws if the result has
    // no such column.
    val _columnIndexOfTbl: Int = getColumnIndexOrThrow(_stmtAndReturn, "tbl")
    val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmtAndReturn, "row_id")
    val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmtAndReturn, "seq")
    val _result: MutableList<CollectionDirtyEntity> = mutableListOf()
    while (_stmtAndReturn.step()) {
      val _item: CollectionDirtyEntity
      val _tmpTbl: String
      _tmpTbl = _stmtAndReturn.getText(_columnIndexOfTbl)
      val _tmpRowId: Long
      _tmpRowId = _stmtAndReturn.getLong(_columnIndexOfRowId)
      val _tmpSeq: Long
      _tmpSeq = _stmtAndReturn.getLong(_columnIndexOfSeq)
      _item = CollectionDirtyEntity(_tmpTbl,_tmpRowId,_tmpSeq)
      _result.add(_item)
    }
    return _result
  } finally {
    // Runs on success and on failure, so the statement is always released.
    _stmtAndReturn.close()
  }
}
