/*
 * Runs a caller-supplied track query that binds no arguments and turns each result row into a
 * TrackEntity, in the order the statement yields rows. Column positions are looked up by name
 * once, and then each row is read field by field. Nullable columns are tested before reading,
 * integers are narrowed to the entity's types, release_date text goes through dao.__converters,
 * and the sync flag is decoded from an integer. The statement exists only for this call and is
 * closed on every exit.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.datetime.LocalDate

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier", "FunctionName", "RemoveRedundantBackticks")
@javax.`annotation`.processing.Generated("androidx.room3.RoomProcessor")
internal suspend fun getAbsorbedTracksWithTombstonedSyncMeta(_connection: SQLiteConnection, sql: String, dao: TrackDao_Impl): List<TrackEntity> {
  // The finally block below closes this statement whether the loop completes or a read or
  // conversion throws.
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // Every read uses positions resolved here, so column order in the SQL does not matter. A
    // result set missing any of these sixteen names fails before any row is read.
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
    val _columnIndexOfLastNonTangleAddedAt: Int = getColumnIndexOrThrow(_stmt, "last_non_tangle_added_at")
    val _columnIndexOfTitleNorm: Int = getColumnIndexOrThrow(_stmt, "title_norm")
    val _columnIndexOfSyncProvisional: Int = getColumnIndexOrThrow(_stmt, "sync_provisional")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _result: MutableList<TrackEntity> = mutableListOf()
    // step returns true once per row, so an empty result skips the loop and returns an empty list.
    while (_stmt.step()) {
      val _item: TrackEntity
      val _tmpTrackId: Long
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      // Each optional column is checked with isNull before its typed read. A numeric read of NULL
      // gives 0 in SQLite, which would turn a missing value into a real zero.
      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // The value is read as a double and narrowed to Float, so precision beyond Float is
        // dropped; a stored 128.5 comes back as 128.5.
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
      // The raw text, or null, is passed to the converter, which decides how absent or unparsable
      // dates become LocalDate?.
      val _tmpReleaseDate: LocalDate? = dao.__converters.fromStringToLocalDate(_tmp)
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
        // toInt keeps only the low 32 bits, so a stored 4294967297 comes back as 1. star_rating
        // and color_id are narrowed the same way.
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
      val _tmp_1: Int
      // This column has no isNull check. 0 decodes to false, and any other integer, such as 1 or
      // 2, decodes to true.
      _tmp_1 = _stmt.getLong(_columnIndexOfSyncProvisional).toInt()
      _tmpSyncProvisional = _tmp_1 != 0
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      // Arguments are positional, so their order must match the TrackEntity constructor's
      // parameter order exactly.
      _item = TrackEntity(_tmpTrackId,_tmpSyncId,_tmpTitle,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpDurationSeconds,_tmpStarRating,_tmpComments,_tmpColorId,_tmpTrackCoverImageId,_tmpLastNonTangleAddedAt,_tmpTitleNorm,_tmpSyncProvisional,_tmpUpdatedAtMs)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
