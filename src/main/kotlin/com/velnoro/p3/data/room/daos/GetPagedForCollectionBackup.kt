/*
 * Reads one page of a backup export, for images and for source tracks. Both functions bind limit
 * to placeholder 1 and offset to placeholder 2, so the SQL must put the limit placeholder first.
 * If it reads LIMIT ? OFFSET ?, a limit of 500 with an offset of 1000 returns the 1001st through
 * 1500th rows of the query's order. The image form maps seven columns into ImageEntity. The
 * SourceTrackDao_Impl form maps twenty-one columns into SourceTrackEntity, converting source type,
 * release date and both timestamps through the DAO's converters. It throws if either timestamp
 * converts to null.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Returns up to limit images after skipping offset rows of the caller's query. A page past the
 * last row comes back empty.
 */
@Suppress("UNCHECKED_CAST")
internal fun getPagedForCollectionBackup(
  _connection: SQLiteConnection,
  sql: String,
  limit: Int,
  offset: Int,
): List<ImageEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // Both values are Ints widened to Long because bindLong is the integer binder. The bind order
    // decides which placeholder each one fills.
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, offset.toLong())
    val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
    val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
    val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _columnIndexOfMirrorKey: Int = getColumnIndexOrThrow(_stmt, "mirror_key")
    val _columnIndexOfMirrorUrl: Int = getColumnIndexOrThrow(_stmt, "mirror_url")
    val _result: MutableList<ImageEntity> = mutableListOf()
    // Each row is mapped independently, so a page holds exactly the rows the statement yields, in
    // that order.
    while (_stmt.step()) {
      val _item_1: ImageEntity
      val _tmpImageId: Long
      _tmpImageId = _stmt.getLong(_columnIndexOfImageId)
      val _tmpImageType: String
      _tmpImageType = _stmt.getText(_columnIndexOfImageType)
      // NULL path, url, mirror key and mirror url all become Kotlin null, while id, type and
      // update time are read directly.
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
      // The order here must match ImageEntity's constructor, as in the other image mappers.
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
 * Uses the connection passed in rather than opening its own. Being an extension on
 * SourceTrackDao_Impl lets it call the DAO's __converters.
 */
internal suspend fun SourceTrackDao_Impl.getPagedForCollectionBackup(
	connection: SQLiteConnection,
	sql: String,
	limit: Int,
	offset: Int,
): List<SourceTrackEntity> {
	val _stmt: SQLiteStatement = connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		_stmt.bindLong(_argIndex, limit.toLong())
		_argIndex = 2
		_stmt.bindLong(_argIndex, offset.toLong())
		// All twenty-one columns are resolved by name up front. A missing one throws before the
		// first row.
		val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
		val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parent_track_id")
		val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
		val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
		val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "id_at_source")
		val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndexOrThrow(_stmt,
				"local_observation_subject_id")
		val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
		val _columnIndexOfTrackCoverImageId: Int = getColumnIndexOrThrow(_stmt,
				"track_cover_image_id")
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
		while (_stmt.step()) {
			val _item: SourceTrackEntity
			val _tmpId: Long
			_tmpId = _stmt.getLong(_columnIndexOfId)
			val _tmpParentTrackId: Long
			_tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
			// source_type is read as text without a null check and turned into SourceTypeEntity by
			// fromStringToSourceEnum. A non-null value is therefore needed in that column.
			val _tmpSourceType: SourceTypeEntity
			val _tmp: String
			_tmp = _stmt.getText(_columnIndexOfSourceType)
			_tmpSourceType = __converters.fromStringToSourceEnum(_tmp)
			val _tmpSourceId: Long
			_tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
			val _tmpIdAtSource: String
			_tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
			// Nullable text and integer columns follow the same pattern: isNull first, then read,
			// so SQL NULL becomes Kotlin null.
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
			// duration_seconds is read as Long and narrowed with toInt to fit the entity's Int?
			// field.
			val _tmpDurationSeconds: Int?
			if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
				_tmpDurationSeconds = null
			} else {
				_tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
			}
			val _tmpBpm: Float?
			if (_stmt.isNull(_columnIndexOfBpm)) {
				_tmpBpm = null
			} else {
				// bpm is a REAL read as Double and narrowed to Float, the entity's type, so very
				// fine fractions round.
				_tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
			}
			val _tmpKeyNote: String?
			if (_stmt.isNull(_columnIndexOfKeyNote)) {
				_tmpKeyNote = null
			} else {
				_tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
			}
			// release_date goes through the same text-to-LocalDate converter as tracks. A NULL
			// column passes null to it, and the entity field accepts a null result.
			val _tmpReleaseDate: LocalDate?
			val _tmp_1: String?
			if (_stmt.isNull(_columnIndexOfReleaseDate)) {
				_tmp_1 = null
			} else {
				_tmp_1 = _stmt.getText(_columnIndexOfReleaseDate)
			}
			_tmpReleaseDate = __converters.fromStringToLocalDate(_tmp_1)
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
			// created_at is first read as a nullable Long so the converter sees null for SQL NULL.
			// A null Instant then stops the mapping with an IllegalStateException.
			val _tmpCreatedAt: Instant?
			val _tmp_2: Long?
			if (_stmt.isNull(_columnIndexOfCreatedAt)) {
				_tmp_2 = null
			} else {
				_tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
			}
			_tmpCreatedAt = __converters.fromLongToInstant(_tmp_2)
			// Because error() never returns, the compiler smart-casts _tmpCreatedAt to a non-null
			// Instant after this check.
			if (_tmpCreatedAt == null) {
				error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
			}
			val _tmpUpdatedAt: Instant
			val _tmp_3: Long?
			if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
				_tmp_3 = null
			} else {
				_tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
			}
			// The elvis form performs the same null check as for created_at, in a single
			// expression.
			_tmpUpdatedAt = __converters.fromLongToInstant(_tmp_3) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
			// The arguments are positional, so this call must follow SourceTrackEntity's
			// constructor parameter by parameter, twenty-one in all.
			_item = SourceTrackEntity(_tmpId,_tmpParentTrackId,_tmpSourceType,_tmpSourceId,_tmpIdAtSource,_tmpLocalObservationSubjectId,_tmpAlbumId,_tmpTrackCoverImageId,_tmpTitle,_tmpArtistsJson,_tmpAlbumName,_tmpDurationSeconds,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpStarRating,_tmpComments,_tmpColorId,_tmpCreatedAt,_tmpUpdatedAt)
			_result.add(_item)
		}
		return _result
	} finally {
		// Closing in finally releases the statement even when a converter or error() throws
		// partway through a page.
		_stmt.close()
	}
}
