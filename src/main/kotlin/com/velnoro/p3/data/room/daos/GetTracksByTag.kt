/*
 * Loads the tracks tied to one tag, identified by its source type, source id and id at that
 * source, by running the supplied SQL on the given connection. The same three values are bound
 * twice. Then every column index is resolved once, and each row is decoded into a TrackEntity with
 * the same null checks and converters as getTracksByIds. The statement is closed in finally on
 * both success and failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.datetime.LocalDate

internal suspend fun getTracksByTag(
  connection: SQLiteConnection,
  _sql: String,
  trackDao: TrackDao_Impl,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String
): List<TrackEntity> {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    // The enum is stored as text, so it goes through trackDao's converters before binding;
    // positions 1 to 3 take the source, the source id and the tag id, in that order.
    _stmt.bindText(1, trackDao.__converters.fromSourceEnumToString(tagSource))
    _stmt.bindLong(2, sourceId)
    _stmt.bindText(3, tagIdAtSource)
    // The same triple is bound again at positions 4 to 6, so the SQL must use these parameters
    // twice in the same order; with source id 3 and tag id "a", parameters 2 and 5 both get 3, and
    // parameters 3 and 6 both get "a".
    _stmt.bindText(4, trackDao.__converters.fromSourceEnumToString(tagSource))
    _stmt.bindLong(5, sourceId)
    _stmt.bindText(6, tagIdAtSource)
    // A missing column makes this lookup throw, which ends the call before any row is read;
    // finally still closes the statement.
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
    val _result: MutableList<TrackEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: TrackEntity
      val _tmpTrackId: Long
      // Non-null fields are read directly, with no isNull check.
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // getDouble followed by toFloat narrows bpm, so a stored 120.25 arrives as 120.25f and any
        // extra precision is dropped.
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
      val _tmp: LocalDate?
      _tmp = trackDao.__converters.fromStringToLocalDate(_tmpReleaseDate)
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
        // Duration, star rating and color id are each read as a Long and narrowed with toInt to
        // the low 32 bits.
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
      // Zero becomes false and every other stored integer becomes true, so 1 and 2 both give true.
      _tmp_1 = _stmt.getLong(_columnIndexOfSyncProvisional).toInt()
      _tmpSyncProvisional = _tmp_1 != 0
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      // The positional arguments must follow TrackEntity's constructor order.
      _item =
          TrackEntity(_tmpTrackId,_tmpSyncId,_tmpTitle,_tmpBpm,_tmpKeyNote,_tmp,_tmpLabel,_tmpDurationSeconds,_tmpStarRating,_tmpComments,_tmpColorId,_tmpTrackCoverImageId,_tmpLastNonTangleAddedAt,_tmpTitleNorm,_tmpSyncProvisional,_tmpUpdatedAtMs)
      _result.add(_item)
    }
    // If no rows match, the result is an empty list, not null.
    return _result
  } finally {
    _stmt.close()
  }
}
