/*
 * Reads every row from a caller-supplied query into SourceTrackEntity objects. Column positions
 * are looked up by name once, before any row is stepped. Each row is then read field by field:
 * plain getters for required columns, an isNull check before nullable ones, and the dao's shared
 * __converters for source type, release date and both timestamps. Rows are appended in the order
 * the statement returns them, and the statement is closed whether mapping finishes or throws.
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
 * The dao is used only to reach its __converters. The sql must select columns bearing all
 * twenty-one names looked up below, in any order; any other columns are never read.
 */
internal suspend fun getAll(
	_connection: SQLiteConnection,
	sql: String,
	dao: SourceTrackDao_Impl
): List<SourceTrackEntity> {
	val _stmt: SQLiteStatement = _connection.prepare(sql)
	try {
		// Each lookup throws if the named column is absent, so a query missing one fails here
		// before any row is read rather than partway through a row.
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
		// step() returns false once rows run out, so an empty result gives an empty list, not
		// null.
		while (_stmt.step()) {
			val _item: SourceTrackEntity
			val _tmpId: Long
			_tmpId = _stmt.getLong(_columnIndexOfId)
			val _tmpParentTrackId: Long
			_tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
			val _tmpSourceType: SourceTypeEntity
			val _tmp: String
			_tmp = _stmt.getText(_columnIndexOfSourceType)
			// source_type is read as text with no null check and turned into the enum by the
			// shared converter; how an unknown string is handled depends on that converter.
			_tmpSourceType = dao.__converters.fromStringToSourceEnum(_tmp)
			val _tmpSourceId: Long
			_tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
			val _tmpIdAtSource: String
			_tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
			// Nullable columns are checked with isNull first, so SQL NULL stays null in the entity
			// instead of being read through a typed getter.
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
				val _tmp_1: Int
				// Integers come back as Long and are narrowed with toInt, which keeps only the low
				// 32 bits: a stored 3000000000 would become -1294967296.
				_tmp_1 = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
				_tmpDurationSeconds = _tmp_1
			}
			val _tmpBpm: Float?
			if (_stmt.isNull(_columnIndexOfBpm)) {
				_tmpBpm = null
			} else {
				val _tmp_2: Float
				// bpm is read as a Double and narrowed to Float, so the stored value is rounded to
				// the nearest Float.
				_tmp_2 = _stmt.getDouble(_columnIndexOfBpm).toFloat()
				_tmpBpm = _tmp_2
			}
			val _tmpKeyNote: String?
			if (_stmt.isNull(_columnIndexOfKeyNote)) {
				_tmpKeyNote = null
			} else {
				_tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
			}
			val _tmpReleaseDate: LocalDate?
			val _tmp_3: String?
			if (_stmt.isNull(_columnIndexOfReleaseDate)) {
				_tmp_3 = null
			} else {
				_tmp_3 = _stmt.getText(_columnIndexOfReleaseDate)
			}
			// Unlike the other nullable fields, release_date always goes through the converter,
			// which receives null for a NULL column and decides the resulting LocalDate?.
			_tmpReleaseDate = dao.__converters.fromStringToLocalDate(_tmp_3)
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
				val _tmp_4: Int
				_tmp_4 = _stmt.getLong(_columnIndexOfStarRating).toInt()
				_tmpStarRating = _tmp_4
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
				val _tmp_5: Int
				_tmp_5 = _stmt.getLong(_columnIndexOfColorId).toInt()
				_tmpColorId = _tmp_5
			}
			val _tmpCreatedAt: Instant
			val _tmp_6: Long?
			if (_stmt.isNull(_columnIndexOfCreatedAt)) {
				_tmp_6 = null
			} else {
				_tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
			}
			// created_at is required. If the column is NULL or the converter yields null, error()
			// throws IllegalStateException and the whole read aborts, while the finally block
			// still closes the statement.
			val _tmp_7: Instant? = dao.__converters.fromLongToInstant(_tmp_6)
			if (_tmp_7 == null) {
				error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
			} else {
				_tmpCreatedAt = _tmp_7
			}
			val _tmpUpdatedAt: Instant
			val _tmp_8: Long?
			if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
				_tmp_8 = null
			} else {
				_tmp_8 = _stmt.getLong(_columnIndexOfUpdatedAt)
			}
			val _tmp_9: Instant? = dao.__converters.fromLongToInstant(_tmp_8)
			if (_tmp_9 == null) {
				error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
			} else {
				_tmpUpdatedAt = _tmp_9
			}
			// Arguments are positional, so their order must match the SourceTrackEntity
			// constructor exactly. The index lookups above can be in any order, but these
			// arguments cannot.
			_item =
					SourceTrackEntity(_tmpId,_tmpParentTrackId,_tmpSourceType,_tmpSourceId,_tmpIdAtSource,_tmpLocalObservationSubjectId,_tmpAlbumId,_tmpTrackCoverImageId,_tmpTitle,_tmpArtistsJson,_tmpAlbumName,_tmpDurationSeconds,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpStarRating,_tmpComments,_tmpColorId,_tmpCreatedAt,_tmpUpdatedAt)
			_result.add(_item)
		}
		return _result
	} finally {
		// Closing in finally releases the prepared statement even when a column lookup, a
		// converter or error() throws.
		_stmt.close()
	}
}
