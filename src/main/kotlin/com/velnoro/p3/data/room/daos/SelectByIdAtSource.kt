/*
 * Finds a source track by its source type together with its identifier at that source, and returns
 * a SourceTrackEntity for the first matching row or null when none match. The source type is
 * converted to text by dao.__converters and bound first, then idAtSource second. The rest resolves
 * columns by name, reads one row with null checks on the optional columns, and converts source
 * type, release date and timestamps back through the same converters. The statement is closed in
 * finally on every path.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

internal suspend fun selectByIdAtSource(
	connection: SQLiteConnection,
	sql: String,
	dao: SourceTrackDao_Impl,
	sourceType: SourceTypeEntity,
	idAtSource: String,
): SourceTrackEntity? {
	val statement = connection.prepare(sql)
	try {
		var _argIndex = 1
		val _tmp: String
		// The enum is stored as text, so it must be converted the same way the stored values were
		// written, or the comparison in SQL finds nothing.
		_tmp = dao.__converters.fromSourceEnumToString(sourceType)
		statement.bindText(_argIndex, _tmp)
		// Binding is by position, so the SQL must put the source-type placeholder before the id
		// placeholder: type goes to 1, idAtSource to 2.
		_argIndex = 2
		statement.bindText(_argIndex, idAtSource)
		// Looking columns up by name decouples reading from select-list order, but any column
		// absent from the result throws before a row is examined.
		val _columnIndexOfId: Int = getColumnIndexOrThrow(statement, "id")
		val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(statement, "parent_track_id")
		val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(statement, "source_type")
		val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(statement, "source_id")
		val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(statement, "id_at_source")
		val _columnIndexOfLocalObservationSubjectId: Int = getColumnIndexOrThrow(statement, "local_observation_subject_id")
		val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(statement, "album_id")
		val _columnIndexOfTrackCoverImageId: Int = getColumnIndexOrThrow(statement, "track_cover_image_id")
		val _columnIndexOfTitle: Int = getColumnIndexOrThrow(statement, "title")
		val _columnIndexOfArtistsJson: Int = getColumnIndexOrThrow(statement, "artists_json")
		val _columnIndexOfAlbumName: Int = getColumnIndexOrThrow(statement, "album_name")
		val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(statement, "duration_seconds")
		val _columnIndexOfBpm: Int = getColumnIndexOrThrow(statement, "bpm")
		val _columnIndexOfKey: Int = getColumnIndexOrThrow(statement, "key_note")
		val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(statement, "release_date")
		val _columnIndexOfLabel: Int = getColumnIndexOrThrow(statement, "label")
		val _columnIndexOfStarRating: Int = getColumnIndexOrThrow(statement, "star_rating")
		val _columnIndexOfComments: Int = getColumnIndexOrThrow(statement, "comments")
		val _columnIndexOfColorId: Int = getColumnIndexOrThrow(statement, "color_id")
		val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(statement, "created_at")
		val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(statement, "updated_at")
		val _result: SourceTrackEntity?
		if (statement.step()) {
			// The identifying columns up to id_at_source are read without isNull checks, so the
			// query is expected to always return values there.
			val _tmpId: Long
			_tmpId = statement.getLong(_columnIndexOfId)
			val _tmpParentTrackId: Long
			_tmpParentTrackId = statement.getLong(_columnIndexOfParentTrackId)
			val _tmpSourceType: SourceTypeEntity
			val _tmp_1: String
			_tmp_1 = statement.getText(_columnIndexOfSourceType)
			// fromStringToSourceEnum is the reading counterpart of the conversion used when
			// binding, turning source_type text back into SourceTypeEntity.
			_tmpSourceType = dao.__converters.fromStringToSourceEnum(_tmp_1)
			val _tmpSourceId: Long
			_tmpSourceId = statement.getLong(_columnIndexOfSourceId)
			val _tmpIdAtSource: String
			_tmpIdAtSource = statement.getText(_columnIndexOfIdAtSource)
			// Optional columns are checked with isNull first, so a NULL value reaches the entity
			// as null instead of a zero or an empty value.
			val _tmpLocalObservationSubjectId: String?
			if (statement.isNull(_columnIndexOfLocalObservationSubjectId)) {
				_tmpLocalObservationSubjectId = null
			} else {
				_tmpLocalObservationSubjectId = statement.getText(_columnIndexOfLocalObservationSubjectId)
			}
			val _tmpAlbumId: Long?
			if (statement.isNull(_columnIndexOfAlbumId)) {
				_tmpAlbumId = null
			} else {
				_tmpAlbumId = statement.getLong(_columnIndexOfAlbumId)
			}
			val _tmpTrackCoverImageId: Long?
			if (statement.isNull(_columnIndexOfTrackCoverImageId)) {
				_tmpTrackCoverImageId = null
			} else {
				_tmpTrackCoverImageId = statement.getLong(_columnIndexOfTrackCoverImageId)
			}
			val _tmpTitle: String?
			if (statement.isNull(_columnIndexOfTitle)) {
				_tmpTitle = null
			} else {
				_tmpTitle = statement.getText(_columnIndexOfTitle)
			}
			val _tmpArtistsJson: String?
			if (statement.isNull(_columnIndexOfArtistsJson)) {
				_tmpArtistsJson = null
			} else {
				_tmpArtistsJson = statement.getText(_columnIndexOfArtistsJson)
			}
			val _tmpAlbumName: String?
			if (statement.isNull(_columnIndexOfAlbumName)) {
				_tmpAlbumName = null
			} else {
				_tmpAlbumName = statement.getText(_columnIndexOfAlbumName)
			}
			val _tmpDurationSeconds: Int?
			if (statement.isNull(_columnIndexOfDurationSeconds)) {
				_tmpDurationSeconds = null
			} else {
				// toInt keeps the low 32 bits of the stored Long: a duration of 240 is unchanged,
				// while out-of-range values would wrap.
				_tmpDurationSeconds = statement.getLong(_columnIndexOfDurationSeconds).toInt()
			}
			val _tmpBpm: Float?
			if (statement.isNull(_columnIndexOfBpm)) {
				_tmpBpm = null
			} else {
				// The Double read from bpm is narrowed to Float, so precision beyond Float's range
				// of significant digits is lost.
				_tmpBpm = statement.getDouble(_columnIndexOfBpm).toFloat()
			}
			val _tmpKey: String?
			if (statement.isNull(_columnIndexOfKey)) {
				_tmpKey = null
			} else {
				_tmpKey = statement.getText(_columnIndexOfKey)
			}
			val _tmpReleaseDate: LocalDate?
			val _tmp_2: String?
			if (statement.isNull(_columnIndexOfReleaseDate)) {
				_tmp_2 = null
			} else {
				_tmp_2 = statement.getText(_columnIndexOfReleaseDate)
			}
			// The release-date converter is called even for a NULL column, receiving null and
			// yielding the nullable LocalDate.
			_tmpReleaseDate = dao.__converters.fromStringToLocalDate(_tmp_2)
			val _tmpLabel: String?
			if (statement.isNull(_columnIndexOfLabel)) {
				_tmpLabel = null
			} else {
				_tmpLabel = statement.getText(_columnIndexOfLabel)
			}
			val _tmpStarRating: Int?
			if (statement.isNull(_columnIndexOfStarRating)) {
				_tmpStarRating = null
			} else {
				_tmpStarRating = statement.getLong(_columnIndexOfStarRating).toInt()
			}
			val _tmpComments: String?
			if (statement.isNull(_columnIndexOfComments)) {
				_tmpComments = null
			} else {
				_tmpComments = statement.getText(_columnIndexOfComments)
			}
			val _tmpColorId: Int?
			if (statement.isNull(_columnIndexOfColorId)) {
				_tmpColorId = null
			} else {
				_tmpColorId = statement.getLong(_columnIndexOfColorId).toInt()
			}
			// A NULL created_at, or a converter result of null, makes checkNotNull throw
			// IllegalStateException, so such a row aborts the lookup rather than loading without a
			// timestamp.
			val _tmpCreatedAt: Instant
			val _tmp_3: Long?
			if (statement.isNull(_columnIndexOfCreatedAt)) {
				_tmp_3 = null
			} else {
				_tmp_3 = statement.getLong(_columnIndexOfCreatedAt)
			}
			_tmpCreatedAt = checkNotNull(dao.__converters.fromLongToInstant(_tmp_3)) {
				"Expected NON-NULL 'kotlin.time.Instant', but it was NULL."
				}
			// updated_at must be present under the same rule as created_at.
			val _tmpUpdatedAt: Instant
			val _tmp_4: Long?
			if (statement.isNull(_columnIndexOfUpdatedAt)) {
				_tmp_4 = null
			} else {
				_tmp_4 = statement.getLong(_columnIndexOfUpdatedAt)
			}
			_tmpUpdatedAt = checkNotNull(dao.__converters.fromLongToInstant(_tmp_4)) {
				"Expected NON-NULL 'kotlin.time.Instant', but it was NULL."
				}
			// The constructor arguments are positional and must stay in the entity's declared
			// order. Same-typed neighbours such as the two Long ids would swap silently if
			// misordered.
			_result = SourceTrackEntity(_tmpId,_tmpParentTrackId,_tmpSourceType,_tmpSourceId,_tmpIdAtSource,_tmpLocalObservationSubjectId,_tmpAlbumId,_tmpTrackCoverImageId,_tmpTitle,_tmpArtistsJson,_tmpAlbumName,_tmpDurationSeconds,_tmpBpm,_tmpKey,_tmpReleaseDate,_tmpLabel,_tmpStarRating,_tmpComments,_tmpColorId,_tmpCreatedAt,_tmpUpdatedAt)
		} else {
			// No matching row for this source type and idAtSource gives null.
			_result = null
		}
		return _result
	} finally {
		// finally releases the statement even when a conversion or column lookup throws.
		statement.close()
	}
}
