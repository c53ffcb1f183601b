/*
 * Reads every row that a prepared query returns for one source id and maps each row to a
 * SourceTrackEntity. The SQL text and an open connection come from the caller. One value is bound,
 * column positions are resolved by name once, and the rows are walked with step(). Each column is
 * copied into a typed local, and the DAO's __converters rebuild the enum, date and timestamp
 * values before the entity is built. The statement is closed in finally however the read ends.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

internal fun SourceTrackDao_Impl.getBySourceIdConnection(
	_connection: SQLiteConnection,
	sql: String,
	sourceId: Long
): List<SourceTrackEntity> {
	// Prepared here and closed only in the finally below, so nothing outside this function may
	// keep a reference to it.
	val _stmt: SQLiteStatement = _connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		// The SQL must have exactly one placeholder, at position 1, for sourceId; there is no
		// limit, so every matching row is loaded into memory.
		_stmt.bindLong(_argIndex, sourceId)
		// getColumnIndexOrThrow fails fast if the query does not select a column the entity needs,
		// which keeps the SQL and this mapping in step.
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
		// No rows yields an empty list.
		val _result: MutableList<SourceTrackEntity> = mutableListOf()
		while (_stmt.step()) {
			val _item: SourceTrackEntity
			val _tmpId: Long
			// These five columns have non-nullable locals and are read directly without an isNull
			// test.
			_tmpId = _stmt.getLong(_columnIndexOfId)
			val _tmpParentTrackId: Long
			_tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
			val _tmpSourceType: SourceTypeEntity
			val _tmp: String
			_tmp = _stmt.getText(_columnIndexOfSourceType)
			// The stored text is mapped back to SourceTypeEntity by the DAO's converter, the
			// reverse of how it is written.
			_tmpSourceType = __converters.fromStringToSourceEnum(_tmp)
			val _tmpSourceId: Long
			_tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
			val _tmpIdAtSource: String
			_tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
			// Every nullable column uses the same pattern: isNull decides between null and the
			// typed getter.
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
				// A Long outside Int range wraps on toInt, e.g. 2147483648 becomes -2147483648;
				// star_rating and color_id behave the same.
				_tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
			}
			val _tmpBpm: Float?
			if (_stmt.isNull(_columnIndexOfBpm)) {
				_tmpBpm = null
			} else {
				// bpm is read as Double and stored as Float, so digits beyond single precision are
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
			// Both NULL and non-NULL text are passed through, leaving all date parsing to the
			// converter.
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
			val _tmpCreatedAt: Instant
			val _tmp_2: Long?
			if (_stmt.isNull(_columnIndexOfCreatedAt)) {
				_tmp_2 = null
			} else {
				_tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
			}
			// If created_at yields no Instant, error() throws IllegalStateException and the rows
			// already read are discarded; updated_at below follows the same rule.
			val _tmp_3: Instant? = __converters.fromLongToInstant(_tmp_2)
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
			val _tmp_5: Instant? = __converters.fromLongToInstant(_tmp_4)
			if (_tmp_5 == null) {
				error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
			} else {
				_tmpUpdatedAt = _tmp_5
			}
			// The argument order must match SourceTrackEntity's constructor exactly, since the
			// arguments are positional.
			_item =
				SourceTrackEntity(_tmpId,_tmpParentTrackId,_tmpSourceType,_tmpSourceId,_tmpIdAtSource,_tmpLocalObservationSubjectId,_tmpAlbumId,_tmpTrackCoverImageId,_tmpTitle,_tmpArtistsJson,_tmpAlbumName,_tmpDurationSeconds,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpStarRating,_tmpComments,_tmpColorId,_tmpCreatedAt,_tmpUpdatedAt)
			_result.add(_item)
		}
		return _result
	} finally {
		_stmt.close()
	}
}
