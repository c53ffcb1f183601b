/*
 * Loads rows by SQLite rowid for a backup, in two forms. The first maps images from
 * caller-supplied SQL whose placeholders are filled from rowIds in list order. The second is an
 * extension on TrackDao_Impl. It builds its own IN list with one placeholder per id and runs
 * through performSuspending as a read-only call outside a transaction. It maps sixteen track
 * columns into TrackEntity, converting the release date with the DAO's converters. Its built SQL
 * has no ORDER BY, so the order of the returned rows is not tied to the order of the input ids.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.ImageEntity
import androidx.room3.util.performSuspending
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.datetime.LocalDate

/**
 * Binds each id to the next placeholder and maps every returned row to an ImageEntity. For
 * example, ids [5, 9, 12] bind to indexes 1, 2 and 3, which suits SQL ending in IN (?,?,?).
 */
@Suppress("UNCHECKED_CAST")
internal fun getByRowIdsForCollectionBackup(
  _connection: SQLiteConnection,
  sql: String,
  rowIds: List<Long>,
): List<ImageEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // Placeholder indexes start at 1, so the counter begins there and advances once per id.
    for (_item: Long in rowIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // Columns are resolved after binding but before the first step. A missing column throws before
    // any row is consumed.
    val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
    val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
    val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _columnIndexOfMirrorKey: Int = getColumnIndexOrThrow(_stmt, "mirror_key")
    val _columnIndexOfMirrorUrl: Int = getColumnIndexOrThrow(_stmt, "mirror_url")
    val _result: MutableList<ImageEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item_1: ImageEntity
      val _tmpImageId: Long
      _tmpImageId = _stmt.getLong(_columnIndexOfImageId)
      val _tmpImageType: String
      _tmpImageType = _stmt.getText(_columnIndexOfImageType)
      // A NULL path stays null, and the same isNull-then-read pattern repeats for url, mirror key
      // and mirror url.
      val _tmpPath: String?
      if (_stmt.isNull(_columnIndexOfPath)) {
        _tmpPath = null
      } else {
        _tmpPath = _stmt.getText(_columnIndexOfPath)
      }
      val _tmpUrl: String?
      if (_stmt.isNull(_columnIndexOfUrl)) {
        _tmpUrl = null
      } else {
        _tmpUrl = _stmt.getText(_columnIndexOfUrl)
      }
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      val _tmpMirrorKey: String?
      if (_stmt.isNull(_columnIndexOfMirrorKey)) {
        _tmpMirrorKey = null
      } else {
        _tmpMirrorKey = _stmt.getText(_columnIndexOfMirrorKey)
      }
      val _tmpMirrorUrl: String?
      if (_stmt.isNull(_columnIndexOfMirrorUrl)) {
        _tmpMirrorUrl = null
      } else {
        _tmpMirrorUrl = _stmt.getText(_columnIndexOfMirrorUrl)
      }
      // The positional arguments must match ImageEntity's constructor order exactly. Two adjacent
      // String? values swapped here would compile but store the wrong fields.
      _item_1 =
          ImageEntity(_tmpImageId,_tmpImageType,_tmpPath,_tmpUrl,_tmpUpdatedAtMs,_tmpMirrorKey,_tmpMirrorUrl)
      _result.add(_item_1)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Returns the tracks whose rowid appears in rowIds. The extension form gives it access to the
 * DAO's __db and __converters.
 */
public suspend fun TrackDao_Impl.getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackEntity> {
    // getQuestionMarks makes one ? per id, so the placeholder count always equals the number of
    // binds in the loop below. For three ids, the SQL ends in IN (?,?,?).
    val _sql: String = "SELECT * FROM track WHERE rowid IN (${getQuestionMarks(count = rowIds.size)})"
    // The block only prepares, reads and closes one statement, which fits a read-only,
    // non-transactional call. The lambda's last expression, _result, becomes this function's
    // return value.
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
          _stmt.bindLong(index = _argIndex, value = _item)
          _argIndex++
        }
        // Each column is found by name in the SELECT * result, so a column missing from the track
        // table throws here before any row is mapped.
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
          _tmpSyncId = _stmt.getText(index = _columnIndexOfSyncId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(index = _columnIndexOfTitle)
          val _tmpBpm: Float?
          if (_stmt.isNull(index = _columnIndexOfBpm)) {
            _tmpBpm = null
          } else {
            // bpm is read as a double and narrowed to Float, so very fine fractions are rounded.
            // For example, 128.000000001 becomes 128.0.
            _tmpBpm = _stmt.getDouble(index = _columnIndexOfBpm).toFloat()
          }
          val _tmpKeyNote: String?
          if (_stmt.isNull(index = _columnIndexOfKeyNote)) {
            _tmpKeyNote = null
          } else {
            _tmpKeyNote = _stmt.getText(index = _columnIndexOfKeyNote)
          }
          // release_date is fetched as nullable text and handed to fromStringToLocalDate. For a
          // SQL NULL, the converter receives null.
          val _tmp: String?
          if (_stmt.isNull(index = _columnIndexOfReleaseDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(index = _columnIndexOfReleaseDate)
          }
          val _tmpReleaseDate: LocalDate? = __converters.fromStringToLocalDate(value = _tmp)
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
            // Integer columns come back as Long and are narrowed with toInt to fill the entity's
            // Int? fields. The same applies to star_rating and color_id below.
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
          // The column track_cover_image_id feeds the property coverImageId, as the named
          // arguments below show.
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
          // title_norm is read without a null check because its entity field is a non-null String.
          _tmpTitleNorm = _stmt.getText(index = _columnIndexOfTitleNorm)
          val _tmpSyncProvisional: Boolean
          val _tmp_1: Int
          // The flag is stored as an integer: 0 maps to false, and any other value, such as 1,
          // maps to true.
          _tmp_1 = _stmt.getLong(index = _columnIndexOfSyncProvisional).toInt()
          _tmpSyncProvisional = _tmp_1 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(index = _columnIndexOfUpdatedAtMs)
          // Named arguments bind each value to its property by name, so this call does not depend
          // on the constructor's parameter order.
          _item_1 = TrackEntity(trackId=_tmpTrackId, syncId=_tmpSyncId, title=_tmpTitle,
              bpm=_tmpBpm, keyNote=_tmpKeyNote, releaseDate=_tmpReleaseDate,
              label=_tmpLabel, durationSeconds=_tmpDurationSeconds,
              starRating=_tmpStarRating, comments=_tmpComments, colorId=_tmpColorId,
              coverImageId=_tmpTrackCoverImageId,
              lastNonTangleAddedAt=_tmpLastNonTangleAddedAt, titleNorm=_tmpTitleNorm,
              syncProvisional=_tmpSyncProvisional, updatedAtMs=_tmpUpdatedAtMs)
          _result.add(element = _item_1)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a converter or a column lookup
        // throws.
        _stmt.close()
      }
    }
  }
