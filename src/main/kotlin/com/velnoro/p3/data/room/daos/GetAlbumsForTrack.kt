/*
 * Runs a caller-supplied album query with one bound track id and maps each result row to an
 * AlbumEntity, in statement order. The statement is closed in finally however the method exits,
 * and zero rows give an empty list.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.AlbumEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier", "FunctionName", "RemoveRedundantBackticks")
@javax.`annotation`.processing.Generated("androidx.room3.RoomProcessor")
internal suspend fun getAlbumsForTrack(
  _connection: SQLiteConnection,
  sql: String,
  trackId: Long,
): List<AlbumEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // SQLite parameters are numbered from 1, so trackId fills the first placeholder in the SQL.
    _stmt.bindLong(_argIndex, trackId)
    val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
    val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
    val _result: MutableList<AlbumEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: AlbumEntity
      val _tmpAlbumId: Long
      _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      // album_cover_image_id is the only optional column here. It is checked first so that a NULL
      // stays null instead of being read as 0.
      val _tmpAlbumCoverImageId: Long?
      if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
        _tmpAlbumCoverImageId = null
      } else {
        _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
      }
      _item = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
