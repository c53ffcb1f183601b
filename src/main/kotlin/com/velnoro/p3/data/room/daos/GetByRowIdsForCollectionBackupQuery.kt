/*
 * Reads source track rows selected by row id for a collection backup and maps them to
 * SourceTrackEntity values. A prepared statement receives the ids as ordered positional
 * parameters. Column positions are resolved by name before the loop. Each stepped row then has its
 * required fields read directly and its optional fields read behind isNull checks, with enum, date
 * and timestamp values delegated to the dao's converters. Results keep the order in which the
 * statement returns rows, and the statement is always closed in finally.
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
 * Runs [sql] with the given row ids bound in order and maps every result row to a
 * [SourceTrackEntity].
 */
internal suspend fun getByRowIdsForCollectionBackupQuery(
  connection: SQLiteConnection,
  sql: String,
  rowIds: List<Long>,
  dao: SourceTrackDao_Impl,
): List<SourceTrackEntity> {
  // Preparing compiles the caller's SQL on this connection. The try that follows owns the
  // statement until the finally block closes it.
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // Binding is 1-based and follows list order. Row ids [3, 5, 8] fill parameters 1, 2 and 3, so
    // the SQL needs a matching number of placeholders. An empty list binds nothing.
    var _argIndex: Int = 1
    for (_item in rowIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // Looking up the indices once keeps the per-row loop to plain index reads. A missing column
    // name makes getColumnIndexOrThrow throw before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parent_track_id")
    val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
    val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "id_at_source")
    val _columnIndexOfLocalObservationSubjectId: Int =
      getColumnIndexOrThrow(_stmt, "local_observation_subject_id")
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
    // Each step advances one row until false. A result with no rows returns an empty list, not
    // null.
    while (_stmt.step()) {
      val _item_1: SourceTrackEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpParentTrackId: Long
      _tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
      val _tmpSourceType: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfSourceType)
      // source_type has no null guard. Its text goes straight to the dao's converter, which
      // produces the SourceTypeEntity.
      _tmpSourceType = dao.__converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpIdAtSource: String
      _tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
      // From here on, each optional column is checked with isNull first, so a SQL NULL becomes a
      // Kotlin null rather than a default value.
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
        // The Long from SQLite is narrowed with toInt, which keeps the low 32 bits. The same
        // narrowing applies to star_rating and color_id.
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
      }
      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // The Double read from the column is narrowed to Float for bpm, so extra precision is
        // lost.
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
      // A null release_date string still reaches the converter, which returns the nullable
      // LocalDate stored on the entity.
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
      // The timestamp is read as a nullable Long and converted to Instant. A null result from the
      // converter throws IllegalStateException, failing the whole backup read instead of dropping
      // the row.
      _tmpCreatedAt = dao.__converters.fromLongToInstant(_tmp_2) ?:
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      val _tmpUpdatedAt: Instant
      val _tmp_3: Long?
      if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
        _tmp_3 = null
      } else {
        _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
      }
      // updated_at has the same non-null requirement as created_at and fails the same way.
      _tmpUpdatedAt = dao.__converters.fromLongToInstant(_tmp_3) ?:
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      // Named arguments tie each value to its entity property, so reordering these lines does not
      // change the result.
      _item_1 = SourceTrackEntity(
        id = _tmpId,
        parentTrackId = _tmpParentTrackId,
        sourceType = _tmpSourceType,
        sourceId = _tmpSourceId,
        idAtSource = _tmpIdAtSource,
        localObservationSubjectId = _tmpLocalObservationSubjectId,
        albumId = _tmpAlbumId,
        trackCoverImageId = _tmpTrackCoverImageId,
        title = _tmpTitle,
        artistsJson = _tmpArtistsJson,
        albumName = _tmpAlbumName,
        durationSeconds = _tmpDurationSeconds,
        bpm = _tmpBpm,
        keyNote = _tmpKeyNote,
        releaseDate = _tmpReleaseDate,
        label = _tmpLabel,
        starRating = _tmpStarRating,
        comments = _tmpComments,
        colorId = _tmpColorId,
        createdAt = _tmpCreatedAt,
        updatedAt = _tmpUpdatedAt,
      )
      _result.add(_item_1)
    }
    return _result
  } finally {
    // Runs on both the return path and any thrown exception, so the prepared statement never
    // outlives this call.
    _stmt.close()
  }
}
