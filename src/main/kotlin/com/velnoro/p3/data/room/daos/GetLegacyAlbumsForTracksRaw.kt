/*
 * Runs a bound raw query and pairs each row's track_id with an AlbumEntity built from the same
 * row's album columns, giving one TrackAlbumWithAlbum per row. Column positions are looked up by
 * name once, before the loop. A missing column is handled per field: track and album ids fall back
 * to 0, the cover image id falls back to null, and a missing sync_id or name aborts the read.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndex
import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.AlbumEntity

suspend fun getLegacyAlbumsForTracksRaw(
  `_connection`: SQLiteConnection,
  sql: String,
  query: RoomRawQuery,
): List<TrackAlbumWithAlbum> {
  val _stmtSql: String = sql
  val _stmt: SQLiteStatement = `_connection`.prepare(_stmtSql)
  try {
    query.getBindingFunction().invoke(_stmt)
    // Indices are resolved once from the prepared statement and reused for every row; -1 marks a
    // column the query does not return.
    val _columnIndexOfTrackId: Int = getColumnIndex(_stmt, "track_id")
    val _columnIndexOfAlbumId: Int = getColumnIndex(_stmt, "album_id")
    val _columnIndexOfSyncId: Int = getColumnIndex(_stmt, "sync_id")
    val _columnIndexOfName: Int = getColumnIndex(_stmt, "name")
    val _columnIndexOfAlbumCoverImageId: Int = getColumnIndex(_stmt, "album_cover_image_id")
    val _result: MutableList<TrackAlbumWithAlbum> = mutableListOf()
    while (_stmt.step()) {
      val _item: TrackAlbumWithAlbum
      val _tmpTrackId: Long
      if (_columnIndexOfTrackId == -1) {
        _tmpTrackId = 0
      } else {
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      }
      val _tmpAlbum: AlbumEntity
      val _tmpAlbumId: Long
      if (_columnIndexOfAlbumId == -1) {
        _tmpAlbumId = 0
      } else {
        _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
      }
      val _tmpSyncId: String
      if (_columnIndexOfSyncId == -1) {
        // sync_id and name are non-null in AlbumEntity, so a query lacking either column throws
        // IllegalStateException on the first row; an empty result never reaches this check and
        // returns an empty list.
        error("Missing column 'sync_id' for a NON-NULL value, column not found in result.")
      }
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpName: String
      if (_columnIndexOfName == -1) {
        error("Missing column 'name' for a NON-NULL value, column not found in result.")
      }
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpAlbumCoverImageId: Long?
      if (_columnIndexOfAlbumCoverImageId == -1) {
        _tmpAlbumCoverImageId = null
      } else {
        // A cover image column that is present but NULL also yields null, so null stands for both
        // a missing column and an empty value.
        if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
          _tmpAlbumCoverImageId = null
        } else {
          _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
        }
      }
      // A missing album_id column gives every album id 0, so albums built from such a query cannot
      // be told apart by id.
      _tmpAlbum = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
      _item = TrackAlbumWithAlbum(_tmpTrackId,_tmpAlbum)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
