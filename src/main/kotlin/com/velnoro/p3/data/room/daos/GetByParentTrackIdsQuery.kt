/*
 * Loads source track rows for a set of parent track ids from a caller-supplied SQL string and
 * turns each row into a SourceTrackEntity. The function prepares a statement on the given
 * connection, binds the ids as positional parameters, resolves every column position by name once,
 * and then steps through the rows. Each row is read column by column, with isNull checks guarding
 * the optional fields. Source type, release date and timestamps go through the converters held by
 * the dao. The statement is closed in a finally block, so it is released whether mapping returns
 * or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlinx.datetime.LocalDate
import kotlin.time.Instant

/**
 * The sql is expected to hold one positional placeholder per element of parentTrackIds, in list
 * order; an empty list binds nothing and runs the SQL as written.
 */
internal suspend fun getByParentTrackIdsQuery(connection: SQLiteConnection, sql: String, parentTrackIds: List<Long>, dao: SourceTrackDao_Impl): List<SourceTrackEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // SQLite parameter indices start at 1, so ids [7, 9] bind 7 to parameter 1 and 9 to parameter
    // 2.
    var _argIndex: Int = 1
    for (_item in parentTrackIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }

    // Positions are resolved once before stepping, so each row does only index reads.
    // getColumnIndexOrThrow throws if the result lacks a name, so the query must return all
    // twenty-one columns looked up here.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")

    val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parent_track_id")

    val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")

    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")

    val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "id_at_source")

    val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndexOrThrow(_stmt,
        "local_observation_subject_id")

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
    // step returns false once rows run out; a query that matches nothing yields an empty list.
    while (_stmt.step()) {
      val _item_1: SourceTrackEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)

      val _tmpParentTrackId: Long
      _tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)

      val _tmpSourceType: SourceTypeEntity
      val _tmp: String
      // source_type is read as text with no null check and mapped to SourceTypeEntity by the dao's
      // converter, so that converter defines which strings are accepted.
      _tmp = _stmt.getText(_columnIndexOfSourceType)

      _tmpSourceType = dao.__converters.fromStringToSourceEnum(_tmp)

      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)

      val _tmpIdAtSource: String
      _tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)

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
        // SQLite integers come back as 64-bit Long; toInt keeps only the low 32 bits, so a stored
        // value above Int.MAX_VALUE would wrap. The same applies to star_rating and color_id.
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
      }

      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // bpm is read as a Double and narrowed to Float, so 128.0 becomes 128.0f, but digits
        // beyond Float precision are dropped.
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

      // The nullable text is passed to the converter as is, rather than short-circuited on null,
      // so the converter alone decides the LocalDate? that results.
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

      // created_at is required. If the converter yields null, error throws IllegalStateException,
      // which aborts the whole call rather than skipping the row; the finally block still closes
      // the statement.
      _tmpCreatedAt = dao.__converters.fromLongToInstant(_tmp_2) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")

      val _tmpUpdatedAt: Instant
      val _tmp_3: Long?
      if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
        _tmp_3 = null
      } else {
        _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
      }

      // updated_at follows the same required-timestamp rule as created_at.
      _tmpUpdatedAt = dao.__converters.fromLongToInstant(_tmp_3) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")

      _item_1 = SourceTrackEntity(id = _tmpId, parentTrackId = _tmpParentTrackId,
          sourceType = _tmpSourceType, sourceId = _tmpSourceId, idAtSource = _tmpIdAtSource,
          localObservationSubjectId = _tmpLocalObservationSubjectId, albumId = _tmpAlbumId,
          trackCoverImageId = _tmpTrackCoverImageId, title = _tmpTitle, artistsJson = _tmpArtistsJson,
          albumName = _tmpAlbumName, durationSeconds = _tmpDurationSeconds, bpm = _tmpBpm,
          keyNote = _tmpKeyNote, releaseDate = _tmpReleaseDate, label = _tmpLabel,
          starRating = _tmpStarRating, comments = _tmpComments, colorId = _tmpColorId,
          createdAt = _tmpCreatedAt, updatedAt = _tmpUpdatedAt)
      _result.add(_item_1)
    }
    return _result
  } finally {
    // Closing here covers both the normal return and any exception from binding, column lookup or
    // conversion; without it the prepared statement would stay open on the connection.
    _stmt.close()
  }
}
