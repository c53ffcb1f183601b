/*
 * Loads every source_tracks row with a given parent track id and maps each one into a
 * SourceTrackEntity. Column positions are resolved by name once, before the first step, so the
 * column order of SELECT * does not matter. Each step then reads the columns at those positions.
 * Enum, date and timestamp columns pass through __converters, and both timestamps must come back
 * non-null. The statement is closed in finally, including when mapping throws part way through.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

private fun SourceTrackDao_Impl.observeByParentTrackId(_connection: SQLiteConnection,
    parentTrackId: Long): List<SourceTrackEntity> {
  // Runs once on the given connection and returns a plain list. A parent track id with no matching
  // rows yields an empty list.
  val _sql: String = "SELECT * FROM source_tracks WHERE parent_track_id = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  return try {
    val _argIndex: Int = 1
    // The single placeholder is index 1, since SQLite bind indexes start at 1, while column
    // indexes from getColumnIndexOrThrow start at 0.
    _stmt.bindLong(_argIndex, parentTrackId)
    // getColumnIndexOrThrow throws when a name is absent from the result columns, so a renamed
    // column fails here, before any row is read.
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
    // Rows are appended in the order step returns them. The query has no ORDER BY, so that order
    // is whatever SQLite produces.
    buildList {
      while (_stmt.step()) {
        val _item: SourceTrackEntity
        val _tmpId: Long
        // id, parent_track_id, source_type, source_id and id_at_source are read with no isNull
        // check, and the entity takes them as non-null types.
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpParentTrackId: Long
        _tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
        val _tmpSourceType: SourceTypeEntity
        val _tmp: String
        // source_type is stored as text and turned back into SourceTypeEntity by
        // fromStringToSourceEnum. It is the counterpart of fromSourceEnumToString, which the other
        // queries use when binding.
        _tmp = _stmt.getText(_columnIndexOfSourceType)
        _tmpSourceType = __converters.fromStringToSourceEnum(_tmp)
        val _tmpSourceId: Long
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
        val _tmpIdAtSource: String
        _tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
        // Each nullable column first checks isNull, so SQL NULL maps to Kotlin null instead of
        // being passed through the typed getter.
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
          // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
          // bits. For example, 4294967396 becomes 100.
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
        }
        val _tmpBpm: Float?
        if (_stmt.isNull(_columnIndexOfBpm)) {
          _tmpBpm = null
        } else {
          // bpm is read as a Double and narrowed to Float. A value such as 128.0 stays exact,
          // while values with more digits than a Float holds are rounded.
          _tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
        }
        val _tmpKeyNote: String?
        if (_stmt.isNull(_columnIndexOfKeyNote)) {
          _tmpKeyNote = null
        } else {
          _tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
        }
        // The date text is read as nullable and handed to the converter in both cases. Whatever
        // fromStringToLocalDate returns, including null, becomes releaseDate.
        val _tmpReleaseDate: LocalDate?
        val _tmpReleaseDateText: String?
        if (_stmt.isNull(_columnIndexOfReleaseDate)) {
          _tmpReleaseDateText = null
        } else {
          _tmpReleaseDateText = _stmt.getText(_columnIndexOfReleaseDate)
        }
        _tmpReleaseDate = __converters.fromStringToLocalDate(_tmpReleaseDateText)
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
        // created_at holds a Long that the converter turns into an Instant. A NULL column or a
        // null converter result makes error throw IllegalStateException, which aborts the whole
        // list.
        val _tmpCreatedAt: Instant
        val _tmpCreatedAtMillis: Long?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmpCreatedAtMillis = null
        } else {
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAt)
        }
        _tmpCreatedAt = __converters.fromLongToInstant(_tmpCreatedAtMillis) ?:
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
        // updated_at follows the same rule as created_at and also rejects null.
        val _tmpUpdatedAt: Instant
        val _tmpUpdatedAtMillis: Long?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmpUpdatedAtMillis = null
        } else {
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAt)
        }
        _tmpUpdatedAt = __converters.fromLongToInstant(_tmpUpdatedAtMillis) ?:
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
        // Named arguments tie each value to its entity field, so the order of the reads above does
        // not have to match the constructor's parameter order.
        _item =
            SourceTrackEntity(id = _tmpId,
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
                updatedAt = _tmpUpdatedAt)
        add(_item)
      }
    }
  } finally {
    _stmt.close()
  }
}
