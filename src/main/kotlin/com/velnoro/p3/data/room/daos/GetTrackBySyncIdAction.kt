/*
 * Fetches a single TrackEntity whose sync id is bound as text into a query supplied at
 * construction. invoke prepares the statement, binds the key, finds each column by name, and
 * builds the entity from the first result row, or returns null when there is none. The release
 * date passes through the converters held by the given TrackDao_Impl, while the other columns map
 * directly, with nullable ones checked first. The statement is closed on every path, so each call
 * leaves no open statement behind.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.TrackEntity

import kotlinx.datetime.LocalDate

/**
 * The sql must return the track columns listed in invoke and accept the sync id as its first
 * parameter.
 */
internal class GetTrackBySyncIdAction(
  private val sql: String,
  private val syncId: String,
  private val dao: TrackDao_Impl,
) {
  /**
   * Yields null for an empty result; extra rows beyond the first are ignored.
   */
  public operator fun invoke(connection: SQLiteConnection): TrackEntity? {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      // The sync id is bound as text at placeholder 1; how it is matched depends entirely on the
      // sql given.
      _stmt.bindText(_argIndex, syncId)
      // A column absent from the result throws at this lookup, even if the query would have
      // matched nothing.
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
      val _columnIndexOfTrackCoverImageId: Int = getColumnIndexOrThrow(_stmt,
          "track_cover_image_id")
      val _columnIndexOfLastNonTangleAddedAt: Int = getColumnIndexOrThrow(_stmt,
          "last_non_tangle_added_at")
      val _columnIndexOfTitleNorm: Int = getColumnIndexOrThrow(_stmt, "title_norm")
      val _columnIndexOfSyncProvisional: Int = getColumnIndexOrThrow(_stmt, "sync_provisional")
      val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
      val _result: TrackEntity?
      if (_stmt.step()) {
        val _tmpTrackId: Long
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
        val _tmpSyncId: String
        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        // bpm comes back as a double and is cast to Float, so a value like 120.123456789 loses its
        // trailing digits.
        val _tmpBpm: Float?
        if (_stmt.isNull(_columnIndexOfBpm)) {
          _tmpBpm = null
        } else {
          _tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
        }
        val _tmpKeyNote: String?
        if (_stmt.isNull(_columnIndexOfKeyNote)) {
          _tmpKeyNote = null
        } else {
          _tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
        }
        // The nullable text is always handed to the converter, null included, and its return value
        // becomes releaseDate.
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
        // Narrowing with toInt wraps values outside the Int range instead of failing: 4294967297
        // turns into 1.
        val _tmpDurationSeconds: Int?
        if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
          _tmpDurationSeconds = null
        } else {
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
        // This column, track_cover_image_id, fills the entity's coverImageId property.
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
        // 0 means false and every other stored integer means true.
        _tmpSyncProvisional = _stmt.getLong(_columnIndexOfSyncProvisional).toInt() != 0
        val _tmpUpdatedAtMs: Long
        _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
        _result =
            TrackEntity(trackId=_tmpTrackId,syncId=_tmpSyncId,title=_tmpTitle,bpm=_tmpBpm,keyNote=_tmpKeyNote,releaseDate=_tmpReleaseDate,label=_tmpLabel,durationSeconds=_tmpDurationSeconds,starRating=_tmpStarRating,comments=_tmpComments,colorId=_tmpColorId,coverImageId=_tmpTrackCoverImageId,lastNonTangleAddedAt=_tmpLastNonTangleAddedAt,titleNorm=_tmpTitleNorm,syncProvisional=_tmpSyncProvisional,updatedAtMs=_tmpUpdatedAtMs)
      } else {
        _result = null
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when a lookup, read or conversion throws.
      _stmt.close()
    }
  }
}
