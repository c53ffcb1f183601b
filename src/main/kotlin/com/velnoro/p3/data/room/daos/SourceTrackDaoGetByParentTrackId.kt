/*
 * Loads every SourceTrackEntity whose rows are returned by a query filtered on a single parent
 * track id. The class implements a suspend function from SQLiteConnection to a list, so whoever
 * runs it supplies the connection. The query text and the dao come in through the constructor. It
 * binds the one id, resolves all column positions by name, then walks the rows, turning NULLs into
 * Kotlin nulls and passing dates, instants and the source enum through the dao's converters. A
 * missing created_at or updated_at stops the read with an exception; the statement is closed in
 * every case.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * sql is expected to contain exactly one placeholder, which receives parentTrackId. The dao
 * supplies only the converters used during row decoding.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
internal class SourceTrackDaoGetByParentTrackId(
  private val sql: String,
  private val parentTrackId: Long,
  private val dao: SourceTrackDao_Impl,
) : suspend (SQLiteConnection) -> List<SourceTrackEntity> {
  /**
   * Produces one entity per result row, in the order the statement returns them. If no row
   * matches, the list is empty.
   */
  override suspend fun invoke(connection: SQLiteConnection): List<SourceTrackEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Only one value is bound, so the index stays at 1 and is never advanced.
      var _argIndex = 1
      _stmt.bindLong(_argIndex, parentTrackId)
      // Resolving positions by name up front means the SELECT may list columns in any order. A
      // missing column throws before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parent_track_id")
      val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
      val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
      val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "id_at_source")
      val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndexOrThrow(_stmt, "local_observation_subject_id")
      val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
      val _columnIndexOfTrackCoverImageId: Int = getColumnIndexOrThrow(_stmt, "track_cover_image_id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtistsJson: Int = getColumnIndexOrThrow(_stmt, "artists_json")
      val _columnIndexOfAlbumName: Int = getColumnIndexOrThrow(_stmt, "album_name")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "duration_seconds")
      val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
      val _columnIndexOfKeyNote: Int = getColumnIndexOrThrow(_stmt, "key_note")
      val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
      val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
      val _columnIndexOfStarRating: Int = getColumnIndexOrThrow(_stmt, "star_rating")
      val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
      val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "color_id")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _result: MutableList<SourceTrackEntity> = mutableListOf()
      // Each call to step moves to the next row. The loop ends when step reports no further row.
      while (_stmt.step()) {
        val _tmpId: Long
        // The first five columns are read directly with no NULL check, so they are treated as
        // always present.
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpParentTrackId: Long
        _tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
        val _tmpSourceType: SourceTypeEntity
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfSourceType)
        // Text in source_type is turned into the source enum by the dao's converter.
        _tmpSourceType = dao.__converters.fromStringToSourceEnum(_tmp)
        val _tmpSourceId: Long
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
        val _tmpIdAtSource: String
        _tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
        // The optional columns below all map SQL NULL to null and otherwise read the value with
        // the getter matching its Kotlin type.
        val _tmpLocalObservationSubjectId: String?
        if (_stmt.isNull(_columnIndexOfLocalObservationSubjectId)) {
          _tmpLocalObservationSubjectId = null
        } else {
          _tmpLocalObservationSubjectId = _stmt.getText(_columnIndexOfLocalObservationSubjectId)
        }
        val _tmpAlbumId: Long?
        if (_stmt.isNull(_columnIndexOfAlbumId)) {
          _tmpAlbumId = null
        } else {
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
        }
        val _tmpTrackCoverImageId: Long?
        if (_stmt.isNull(_columnIndexOfTrackCoverImageId)) {
          _tmpTrackCoverImageId = null
        } else {
          _tmpTrackCoverImageId = _stmt.getLong(_columnIndexOfTrackCoverImageId)
        }
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpArtistsJson: String?
        if (_stmt.isNull(_columnIndexOfArtistsJson)) {
          _tmpArtistsJson = null
        } else {
          _tmpArtistsJson = _stmt.getText(_columnIndexOfArtistsJson)
        }
        val _tmpAlbumName: String?
        if (_stmt.isNull(_columnIndexOfAlbumName)) {
          _tmpAlbumName = null
        } else {
          _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName)
        }
        val _tmpDurationSeconds: Int?
        if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
          _tmpDurationSeconds = null
        } else {
          // The stored Long is cut to Int by toInt. A value above Int.MAX_VALUE would wrap.
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
        }
        val _tmpBpm: Float?
        if (_stmt.isNull(_columnIndexOfBpm)) {
          _tmpBpm = null
        } else {
          // bpm comes back as a double and is stored as Float, so precision beyond Float is
          // dropped.
          _tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
        }
        val _tmpKeyNote: String?
        if (_stmt.isNull(_columnIndexOfKeyNote)) {
          _tmpKeyNote = null
        } else {
          _tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
        }
        val _tmpReleaseDate: LocalDate?
        val _tmp_1: String?
        if (_stmt.isNull(_columnIndexOfReleaseDate)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getText(_columnIndexOfReleaseDate)
        }
        // The converter receives the raw text or null, and its result, possibly null, becomes
        // releaseDate.
        _tmpReleaseDate = dao.__converters.fromStringToLocalDate(_tmp_1)
        val _tmpLabel: String?
        if (_stmt.isNull(_columnIndexOfLabel)) {
          _tmpLabel = null
        } else {
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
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
        val _tmpCreatedAt: Instant
        val _tmp_2: Long?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
        }
        // The epoch Long, or null, is converted to an Instant. A null here fails the whole call
        // through error() instead of producing a partial entity.
        val _tmp_3: Instant? = dao.__converters.fromLongToInstant(_tmp_2)
        if (_tmp_3 == null) {
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
        } else {
          _tmpCreatedAt = _tmp_3
        }
        val _tmpUpdatedAt: Instant
        val _tmp_4: Long?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
        }
        // updated_at is handled the same way: it is required, and a null result throws
        // IllegalStateException.
        val _tmp_5: Instant? = dao.__converters.fromLongToInstant(_tmp_4)
        if (_tmp_5 == null) {
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
        } else {
          _tmpUpdatedAt = _tmp_5
        }
        // The constructor takes its arguments by position, so this order must track the entity's
        // parameter order.
        _result.add(SourceTrackEntity(_tmpId,_tmpParentTrackId,_tmpSourceType,_tmpSourceId,_tmpIdAtSource,_tmpLocalObservationSubjectId,_tmpAlbumId,_tmpTrackCoverImageId,_tmpTitle,_tmpArtistsJson,_tmpAlbumName,_tmpDurationSeconds,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpStarRating,_tmpComments,_tmpColorId,_tmpCreatedAt,_tmpUpdatedAt))
      }
      // The list is handed back as a List, and the mutable builder does not escape as MutableList.
      return _result
    } finally {
      // Runs on success and on any exception, so the prepared statement is always released.
      _stmt.close()
    }
  }
}
