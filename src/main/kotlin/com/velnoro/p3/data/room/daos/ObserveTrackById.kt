/*
 * Loads one track row for a given id and turns it into a TrackEntity, or null when the query
 * yields no row. Columns are located by name before stepping. The first row is then read field by
 * field, with NULL mapped to null for optional fields, and the release date text passes through
 * the dao's converters. The prepared statement is closed in finally whether reading succeeds or
 * throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.TrackEntity

import kotlinx.datetime.LocalDate

internal suspend fun observeTrackById(
  dao: TrackDao_Impl,
  connection: SQLiteConnection,
  sql: String,
  trackId: Long,
): TrackEntity? {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // The track id is the only bound value, so the sql must take it as parameter 1.
    _stmt.bindLong(_argIndex, trackId)
    // Each lookup throws if the result lacks that column, so the sql must select all sixteen
    // names; because lookup is by name, their order in the SELECT does not matter.
    val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
    val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
    val _columnIndexOfKeyNote: Int = getColumnIndexOrThrow(_stmt, "key_note")
    val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
    val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
    val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "duration_seconds")
    val _columnIndexOfStarRating: Int = getColumnIndexOrThrow(_stmt, "star_rating")
    val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
    val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "color_id")
    val _columnIndexOfTrackCoverImageId: Int = getColumnIndexOrThrow(_stmt, "track_cover_image_id")
    val _columnIndexOfLastNonTangleAddedAt: Int = getColumnIndexOrThrow(_stmt,
        "last_non_tangle_added_at")
    val _columnIndexOfTitleNorm: Int = getColumnIndexOrThrow(_stmt, "title_norm")
    val _columnIndexOfSyncProvisional: Int = getColumnIndexOrThrow(_stmt, "sync_provisional")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    // step is called once, so only the first row is mapped and any further rows are ignored.
    val _result: TrackEntity?
    if (_stmt.step()) {
      val _tmpTrackId: Long
      // Id, sync id and title are read with no NULL check because TrackEntity takes them as
      // non-null.
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // bpm is read as a double and narrowed to Float, so 127.99999999 becomes 128.0f.
        _tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
      }
      val _tmpKeyNote: String?
      if (_stmt.isNull(_columnIndexOfKeyNote)) {
        _tmpKeyNote = null
      } else {
        _tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
      }
      val _tmp: String?
      if (_stmt.isNull(_columnIndexOfReleaseDate)) {
        _tmp = null
      } else {
        _tmp = _stmt.getText(_columnIndexOfReleaseDate)
      }
      val _tmpReleaseDate: LocalDate?
      _tmpReleaseDate = dao.__converters.fromStringToLocalDate(_tmp)
      val _tmpLabel: String?
      if (_stmt.isNull(_columnIndexOfLabel)) {
        _tmpLabel = null
      } else {
        _tmpLabel = _stmt.getText(_columnIndexOfLabel)
      }
      val _tmpDurationSeconds: Int?
      if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
        _tmpDurationSeconds = null
      } else {
        // toInt keeps only the low 32 bits of the stored integer, so 4294967297 would become 1.
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
      }
      val _tmpStarRating: Int?
      if (_stmt.isNull(_columnIndexOfStarRating)) {
        _tmpStarRating = null
      } else {
        _tmpStarRating = _stmt.getLong(_columnIndexOfStarRating).toInt()
      }
      val _tmpComments: String?
      if (_stmt.isNull(_columnIndexOfComments)) {
        _tmpComments = null
      } else {
        _tmpComments = _stmt.getText(_columnIndexOfComments)
      }
      val _tmpColorId: Int?
      if (_stmt.isNull(_columnIndexOfColorId)) {
        _tmpColorId = null
      } else {
        _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
      }
      val _tmpTrackCoverImageId: Long?
      if (_stmt.isNull(_columnIndexOfTrackCoverImageId)) {
        _tmpTrackCoverImageId = null
      } else {
        _tmpTrackCoverImageId = _stmt.getLong(_columnIndexOfTrackCoverImageId)
      }
      val _tmpLastNonTangleAddedAt: Long?
      if (_stmt.isNull(_columnIndexOfLastNonTangleAddedAt)) {
        _tmpLastNonTangleAddedAt = null
      } else {
        _tmpLastNonTangleAddedAt = _stmt.getLong(_columnIndexOfLastNonTangleAddedAt)
      }
      val _tmpTitleNorm: String
      _tmpTitleNorm = _stmt.getText(_columnIndexOfTitleNorm)
      val _tmpSyncProvisional: Boolean
      // 0 maps to false and any other stored value, such as 1, maps to true.
      _tmpSyncProvisional = _stmt.getLong(_columnIndexOfSyncProvisional).toInt() != 0
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      // Arguments are positional, so their order must match the TrackEntity constructor's
      // parameter order.
      _result =
          TrackEntity(_tmpTrackId,_tmpSyncId,_tmpTitle,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpDurationSeconds,_tmpStarRating,_tmpComments,_tmpColorId,_tmpTrackCoverImageId,_tmpLastNonTangleAddedAt,_tmpTitleNorm,_tmpSyncProvisional,_tmpUpdatedAtMs)
    } else {
      _result = null
    }
    return _result
  } finally {
    // Closing in finally frees the statement on both the return and exception paths.
    _stmt.close()
  }
}
