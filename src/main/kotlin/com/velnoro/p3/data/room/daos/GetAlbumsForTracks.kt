/*
 * Runs a caller-supplied query over a list of track ids and returns one TrackAlbumWithAlbum per
 * result row. Each pair joins the row's track_id with an AlbumEntity built from the same row. Rows
 * are not grouped, so a track id appears once for every row that carries it.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.AlbumEntity

@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier", "FunctionName", "RemoveRedundantBackticks")
@javax.`annotation`.processing.Generated("androidx.room3.RoomProcessor")
internal suspend fun getAlbumsForTracks(
  _connection: SQLiteConnection,
  sql: String,
  trackIds: List<Long>,
): List<TrackAlbumWithAlbum> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // Ids are bound to consecutive placeholders starting at 1, so the SQL needs one placeholder
    // per id. With ids 7 and 9, 7 fills slot 1 and 9 fills slot 2. An empty list binds nothing.
    var _argIndex: Int = 1
    for (_item: Long in trackIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // track_id is read from the same row as the album columns. A result set missing any of these
    // five names throws before stepping.
    val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
    val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
    val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
    val _result: MutableList<TrackAlbumWithAlbum> = mutableListOf()
    while (_stmt.step()) {
      val _item_1: TrackAlbumWithAlbum
      val _tmpTrackId: Long
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpAlbum: AlbumEntity
      val _tmpAlbumId: Long
      _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpAlbumCoverImageId: Long?
      if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
        _tmpAlbumCoverImageId = null
      } else {
        _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
      }
      _tmpAlbum = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
      _item_1 = TrackAlbumWithAlbum(_tmpTrackId,_tmpAlbum)
      _result.add(_item_1)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
