/*
 * Runs the given SQL, which takes no parameters, and maps every row into a TrackEntity. Column
 * positions are found by name once, then each row is read field by field: nullable columns are
 * checked for NULL first, and the release date text goes through the DAO's converters before the
 * entity is built. The statement is closed in finally, whether mapping finishes or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.datetime.LocalDate

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantNullableReturnType", "USELESS_CAST")
public fun tracksWithTombstonedSyncMeta(
  dao: TrackDao_Impl,
  connection: SQLiteConnection,
  sql: String
): List<TrackEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // Looking up indices by name lets the SELECT list its columns in any order. A missing column
    // makes getColumnIndexOrThrow throw before any row is read.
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
    val _columnIndexOfLastNonTangleAddedAt: Int =
        getColumnIndexOrThrow(_stmt, "last_non_tangle_added_at")
    val _columnIndexOfTitleNorm: Int = getColumnIndexOrThrow(_stmt, "title_norm")
    val _columnIndexOfSyncProvisional: Int = getColumnIndexOrThrow(_stmt, "sync_provisional")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _result: MutableList<TrackEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: TrackEntity
      val _tmpTrackId: Long
      // The id, sync id, title, normalized title, provisional flag and update time are read with
      // no NULL check and are treated as always present.
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // bpm is read as a Double and narrowed to Float, so the stored precision is not fully
        // kept.
        _tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
      }
      val _tmpKeyNote: String?
      if (_stmt.isNull(_columnIndexOfKeyNote)) {
        _tmpKeyNote = null
      } else {
        _tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
      }
      val _tmpReleaseDate: String?
      if (_stmt.isNull(_columnIndexOfReleaseDate)) {
        _tmpReleaseDate = null
      } else {
        _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
      }
      // The converter receives the raw text, or null when the column is NULL, and yields the
      // LocalDate? stored on the entity.
      val _tmp: LocalDate? = dao.__converters.fromStringToLocalDate(_tmpReleaseDate)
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
        // Duration, star rating and color id are stored as Long and narrowed with toInt, which
        // keeps only the low 32 bits of larger values.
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
      // A stored integer maps to true when non-zero, so 1 becomes true and 0 becomes false.
      _tmpSyncProvisional = _stmt.getLong(_columnIndexOfSyncProvisional).toInt() != 0
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      // The constructor arguments are positional and must follow the TrackEntity parameter order
      // one to one.
      _item =
          TrackEntity(_tmpTrackId,_tmpSyncId,_tmpTitle,_tmpBpm,_tmpKeyNote,_tmp,_tmpLabel,_tmpDurationSeconds,_tmpStarRating,_tmpComments,_tmpColorId,_tmpTrackCoverImageId,_tmpLastNonTangleAddedAt,_tmpTitleNorm,_tmpSyncProvisional,_tmpUpdatedAtMs)
      _result.add(_item)
    }
    // When the query matches no rows, the result is an empty list rather than null.
    return _result
  } finally {
    _stmt.close()
  }
}
