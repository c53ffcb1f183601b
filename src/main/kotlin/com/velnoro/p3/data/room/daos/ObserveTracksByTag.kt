/*
 * Loads every track row matching a tag, identified by source type, source id and tag id at that
 * source, as a list of TrackEntity. The three values are bound twice and columns are resolved by
 * name once. Each stepped row is then mapped with the same NULL handling and release-date
 * conversion as the single-track read. An empty result gives an empty list, and the statement is
 * closed in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TrackEntity

import kotlinx.datetime.LocalDate

internal suspend fun observeTracksByTag(
  dao: TrackDao_Impl,
  connection: SQLiteConnection,
  sql: String,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
): List<TrackEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // The enum is turned into text by the dao's converters, so the bound form is whatever
    // fromSourceEnumToString produces.
    _stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(tagSource))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, tagIdAtSource)
    // Parameters 4 to 6 repeat 1 to 3 in the same order, so the sql must place its six
    // placeholders as source, source id, tag id, then that trio again.
    _argIndex = 4
    _stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(tagSource))
    _argIndex = 5
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 6
    _stmt.bindText(_argIndex, tagIdAtSource)
    // Indexes are resolved once before the loop and reused for every row; a missing column throws
    // before any row is read.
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
    // Each step advances one row until none remain, and every row adds exactly one entity, keeping
    // the query's row order.
    while (_stmt.step()) {
      val _item: TrackEntity
      val _tmpTrackId: Long
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // Narrowing to Float can lose digits; for example, 127.99999999 reads back as 128.0f.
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
        // toInt keeps only the low 32 bits, so a stored 4294967297 becomes 1.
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
      // Any nonzero value counts as provisional; only 0 reads as false.
      _tmpSyncProvisional = _stmt.getLong(_columnIndexOfSyncProvisional).toInt() != 0
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      // Positional arguments must stay aligned with the TrackEntity constructor; swapping two
      // arguments of the same type would still compile without error.
      _item =
          TrackEntity(_tmpTrackId,_tmpSyncId,_tmpTitle,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpDurationSeconds,_tmpStarRating,_tmpComments,_tmpColorId,_tmpTrackCoverImageId,_tmpLastNonTangleAddedAt,_tmpTitleNorm,_tmpSyncProvisional,_tmpUpdatedAtMs)
      _result.add(_item)
    }
    // With no matching rows, the list is returned empty, never null.
    return _result
  } finally {
    // Closing in finally releases the statement even if a bind, lookup or conversion throws.
    _stmt.close()
  }
}
