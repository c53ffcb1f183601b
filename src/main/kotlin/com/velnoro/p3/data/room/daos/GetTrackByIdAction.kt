/*
 * Loads at most one TrackEntity by binding a numeric track id into a caller-supplied query. The
 * constructor keeps the SQL text, the key and the TrackDao_Impl, whose __converters turns stored
 * release-date text into a LocalDate. Each invoke prepares a fresh statement on the given
 * connection, binds the id, resolves every column by name, maps the first row if any, and closes
 * the statement before returning. Nothing is cached between calls, so one instance can be invoked
 * repeatedly.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.TrackEntity

import kotlinx.datetime.LocalDate

/**
 * invoke binds only parameter 1, so the sql is expected to take the track id there; dao is used
 * only for its converters.
 */
internal class GetTrackByIdAction(
  private val sql: String,
  private val trackId: Long,
  private val dao: TrackDao_Impl,
) {
  /**
   * Returns null when the query yields no row. When it yields several, only the first is mapped
   * and the rest are never stepped.
   */
  public operator fun invoke(connection: SQLiteConnection): TrackEntity? {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // SQLite parameter indexes start at 1, so the id fills the first placeholder.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      // Indexes are looked up by column name, so the column order in the SELECT does not matter. A
      // missing column throws here, before any row is read, even when no row would match.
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
        // The stored floating value is narrowed to Float, which keeps roughly seven significant
        // digits; 128.5 survives exactly.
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
        // The raw text, or null, reaches the converter on both paths, so the converter alone
        // decides what LocalDate, if any, comes back.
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
        // toInt keeps only the low 32 bits of the stored integer: 245 stays 245, while 4294967297
        // becomes 1. star_rating and color_id are narrowed the same way.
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
        // title_norm, sync_provisional and updated_at_ms are read without the null check used for
        // the columns above.
        val _tmpTitleNorm: String
        _tmpTitleNorm = _stmt.getText(_columnIndexOfTitleNorm)
        val _tmpSyncProvisional: Boolean
        // Any nonzero integer maps to true, so 1 and 2 both give true and only 0 gives false.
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
      // This runs on every exit, including a throw from a column lookup or the converter, so the
      // prepared statement is always released.
      _stmt.close()
    }
  }
}
