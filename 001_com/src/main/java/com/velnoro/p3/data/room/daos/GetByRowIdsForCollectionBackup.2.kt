package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.TrackEntity

import kotlinx.datetime.LocalDate

/**
 * Loads the tracks whose SQLite rowid is in rowIds. Rows come back in scan order, not input order.
 * Ids with no matching row are skipped, and a repeated id still yields its row once, because IN
 * tests membership.
 */
public suspend fun TrackDao_Impl.getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackEntity> {
    // One bound parameter per id. SQLite caps the number of parameters per statement, so a very
    // long list can fail here rather than return rows.
    val _sql: String = "SELECT * FROM track WHERE rowid IN (${getQuestionMarks(count = rowIds.size)})"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices are 1-based, so ids fill placeholders 1..rowIds.size in list
        // order.
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
          _stmt.bindLong(index = _argIndex, value = _item)
          _argIndex++
        }
        // SELECT * gives columns in table order, so positions are looked up by name. A missing
        // column throws before any row is read.
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(stmt = _stmt, name = "track_id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(stmt = _stmt, name = "sync_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(stmt = _stmt, name = "title")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(stmt = _stmt, name = "bpm")
        val _columnIndexOfKeyNote: Int = getColumnIndexOrThrow(stmt = _stmt, name = "key_note")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(stmt = _stmt, name = "release_date")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(stmt = _stmt, name = "label")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "duration_seconds")
        val _columnIndexOfStarRating: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "star_rating")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(stmt = _stmt, name = "comments")
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(stmt = _stmt, name = "color_id")
        val _columnIndexOfTrackCoverImageId: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "track_cover_image_id")
        val _columnIndexOfLastNonTangleAddedAt: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "last_non_tangle_added_at")
        val _columnIndexOfTitleNorm: Int = getColumnIndexOrThrow(stmt = _stmt, name = "title_norm")
        val _columnIndexOfSyncProvisional: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "sync_provisional")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "updated_at_ms")
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TrackEntity
          val _tmpTrackId: Long = _stmt.getLong(index = _columnIndexOfTrackId)
          val _tmpSyncId: String
          // Read without a null check, so sync_id, title, title_norm and updated_at_ms are
          // expected to be non-null in every row.
          _tmpSyncId = _stmt.getText(index = _columnIndexOfSyncId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(index = _columnIndexOfTitle)
          val _tmpBpm: Float?
          if (_stmt.isNull(index = _columnIndexOfBpm)) {
            _tmpBpm = null
          } else {
            // The value is stored as a double and narrowed to Float, so the extra precision of the
            // stored value is dropped.
            _tmpBpm = _stmt.getDouble(index = _columnIndexOfBpm).toFloat()
          }
          val _tmpKeyNote: String?
          if (_stmt.isNull(index = _columnIndexOfKeyNote)) {
            _tmpKeyNote = null
          } else {
            _tmpKeyNote = _stmt.getText(index = _columnIndexOfKeyNote)
          }
          val _tmp: String?
          if (_stmt.isNull(index = _columnIndexOfReleaseDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(index = _columnIndexOfReleaseDate)
          }
          // The converter gets the raw text, or null when release_date is NULL.
          val _tmpReleaseDate: LocalDate? = __converters.fromStringToLocalDate(dateString = _tmp)
          val _tmpLabel: String?
          if (_stmt.isNull(index = _columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(index = _columnIndexOfLabel)
          }
          val _tmpDurationSeconds: Int?
          if (_stmt.isNull(index = _columnIndexOfDurationSeconds)) {
            _tmpDurationSeconds = null
          } else {
            // toInt keeps only the low 32 bits, so a stored value outside Int range comes back
            // changed rather than failing.
            _tmpDurationSeconds = _stmt.getLong(index = _columnIndexOfDurationSeconds).toInt()
          }
          val _tmpStarRating: Int?
          if (_stmt.isNull(index = _columnIndexOfStarRating)) {
            _tmpStarRating = null
          } else {
            _tmpStarRating = _stmt.getLong(index = _columnIndexOfStarRating).toInt()
          }
          val _tmpComments: String?
          if (_stmt.isNull(index = _columnIndexOfComments)) {
            _tmpComments = null
          } else {
            _tmpComments = _stmt.getText(index = _columnIndexOfComments)
          }
          val _tmpColorId: Int?
          if (_stmt.isNull(index = _columnIndexOfColorId)) {
            _tmpColorId = null
          } else {
            _tmpColorId = _stmt.getLong(index = _columnIndexOfColorId).toInt()
          }
          val _tmpTrackCoverImageId: Long?
          if (_stmt.isNull(index = _columnIndexOfTrackCoverImageId)) {
            _tmpTrackCoverImageId = null
          } else {
            _tmpTrackCoverImageId = _stmt.getLong(index = _columnIndexOfTrackCoverImageId)
          }
          val _tmpLastNonTangleAddedAt: Long?
          if (_stmt.isNull(index = _columnIndexOfLastNonTangleAddedAt)) {
            _tmpLastNonTangleAddedAt = null
          } else {
            _tmpLastNonTangleAddedAt = _stmt.getLong(index = _columnIndexOfLastNonTangleAddedAt)
          }
          val _tmpTitleNorm: String
          _tmpTitleNorm = _stmt.getText(index = _columnIndexOfTitleNorm)
          val _tmpSyncProvisional: Boolean
          val _tmp_1: Int
          // Read with no null check. Any nonzero integer maps to true, e.g. 1 or 5 give true and 0
          // gives false.
          _tmp_1 = _stmt.getLong(index = _columnIndexOfSyncProvisional).toInt()
          _tmpSyncProvisional = _tmp_1 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(index = _columnIndexOfUpdatedAtMs)
          _item_1 = TrackEntity(id=_tmpTrackId, syncId=_tmpSyncId, title=_tmpTitle,
              bpm=_tmpBpm, keyNote=_tmpKeyNote, releaseDate=_tmpReleaseDate,
              label=_tmpLabel, durationSeconds=_tmpDurationSeconds,
              starRating=_tmpStarRating, comments=_tmpComments, colorId=_tmpColorId,
              trackCoverImageId=_tmpTrackCoverImageId,
              lastNonTangleAddedAt=_tmpLastNonTangleAddedAt, titleNorm=_tmpTitleNorm,
              syncProvisional=_tmpSyncProvisional, updatedAtMs=_tmpUpdatedAtMs)
          _result.add(element = _item_1)
        }
        _result
      } finally {
        // Runs even when binding, a lookup or a converter throws, so the prepared statement is
        // always released.
        _stmt.close()
      }
    }
  }
