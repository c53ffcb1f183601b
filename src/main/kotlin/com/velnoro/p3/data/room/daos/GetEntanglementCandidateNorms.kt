/*
 * Runs a caller-supplied SQL string without binding any arguments, and turns each result row into
 * an EntanglementCandidateNormRow holding a track id, normalized title and normalized artist name.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

suspend fun getEntanglementCandidateNorms(`_connection`: SQLiteConnection, sql: String): List<EntanglementCandidateNormRow> {
  val _stmtSql: String = sql
  val _stmt: SQLiteStatement = `_connection`.prepare(_stmtSql)
  try {
    // Columns are read by fixed position 0, 1 and 2, so the SQL must select track id, title and
    // artist in exactly that order; a reordered select list is not detected here.
    val _columnIndexOfTrackId: Int = 0
    val _columnIndexOfNormalizedTitle: Int = 1
    val _columnIndexOfNormalizedArtistName: Int = 2
    val _result: MutableList<EntanglementCandidateNormRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: EntanglementCandidateNormRow
      val _tmpTrackId: Long
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpNormalizedTitle: String
      _tmpNormalizedTitle = _stmt.getText(_columnIndexOfNormalizedTitle)
      val _tmpNormalizedArtistName: String
      _tmpNormalizedArtistName = _stmt.getText(_columnIndexOfNormalizedArtistName)
      _item = EntanglementCandidateNormRow(_tmpTrackId,_tmpNormalizedTitle,_tmpNormalizedArtistName)
      _result.add(_item)
    }
    return _result
  } finally {
    // Closing in finally releases the prepared statement whether stepping finishes, returns or
    // throws.
    _stmt.close()
  }
}
