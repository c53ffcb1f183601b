/*
 * Looks up one source track row by source type, source id and id at source, and turns it into a
 * SourceTrackEntity, or null when no row matches. The caller supplies an open connection and the
 * query text, and this function prepares, binds, reads and closes the statement itself. Enum, date
 * and timestamp columns go through the converters held by the dao, so the text and number formats
 * stored in the table must match what those converters read and write. Failing conversions or a
 * missing column throw, and the statement is still closed.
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
 * Reads at most one row: the query's first result decides the outcome, and later rows are never
 * stepped to. The caller owns the connection, so this function neither opens it nor ends any
 * transaction.
 */
internal suspend fun readSourceTrackBySourceAndIdAtSource(
	connection: SQLiteConnection,
	_sql: String,
	dao: SourceTrackDao_Impl,
	sourceType: SourceTypeEntity,
	sourceId: Long,
	idAtSource: String,
): SourceTrackEntity? {
	// Preparing can already fail on bad SQL; that happens before the try, so there is no statement
	// to close in that case.
	val _stmt: SQLiteStatement = connection.prepare(_sql)
	try {
		// Bind positions 1 to 3 must line up with the placeholder order in _sql; swapping them
		// would compare the wrong columns without any error.
		var _argIndex: Int = 1
		_stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(sourceType))
		_argIndex = 2
		_stmt.bindLong(_argIndex, sourceId)
		_argIndex = 3
		_stmt.bindText(_argIndex, idAtSource)
		// Each index is resolved by column name once, before stepping, and an absent column throws
		// at once. This keeps the reads below independent of the SELECT's column order.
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
		val _result: SourceTrackEntity?
		if (_stmt.step()) {
			val _tmpId: Long
			_tmpId = _stmt.getLong(_columnIndexOfId)
			val _tmpParentTrackId: Long
			_tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
			val _tmpSourceType: SourceTypeEntity
			val _sourceTypeText: String
			_sourceTypeText = _stmt.getText(_columnIndexOfSourceType)
			// Non-null reads of source_type and id_at_source assume those columns never hold NULL.
			_tmpSourceType = dao.__converters.fromStringToSourceEnum(_sourceTypeText)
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
				// Long.toInt keeps only the low 32 bits, so a stored 4294967297 becomes 1 rather
				// than failing.
				_tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
			}
			val _tmpBpm: Float?
			if (_stmt.isNull(_columnIndexOfBpm)) {
				_tmpBpm = null
			} else {
				// The REAL value is narrowed to Float, so a stored 128.123456789 comes back as
				// roughly 128.12346.
				_tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
			}
			val _tmpKeyNote: String?
			if (_stmt.isNull(_columnIndexOfKeyNote)) {
				_tmpKeyNote = null
			} else {
				_tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
			}
			val _tmpReleaseDate: LocalDate?
			val _releaseDateText: String?
			if (_stmt.isNull(_columnIndexOfReleaseDate)) {
				_releaseDateText = null
			} else {
				_releaseDateText = _stmt.getText(_columnIndexOfReleaseDate)
			}
			// A NULL column is handed to the converter as null, so the converter decides what an
			// absent date becomes.
			_tmpReleaseDate = dao.__converters.fromStringToLocalDate(_releaseDateText)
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
			val _createdAtRaw: Long?
			if (_stmt.isNull(_columnIndexOfCreatedAt)) {
				_createdAtRaw = null
			} else {
				_createdAtRaw = _stmt.getLong(_columnIndexOfCreatedAt)
			}
			val _createdAtInstant: Instant? = dao.__converters.fromLongToInstant(_createdAtRaw)
			if (_createdAtInstant == null) {
				// error throws IllegalStateException; the finally block still closes the statement
				// before the exception leaves this function.
				error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
			} else {
				_tmpCreatedAt = _createdAtInstant
			}
			val _tmpUpdatedAt: Instant
			val _updatedAtRaw: Long?
			if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
				_updatedAtRaw = null
			} else {
				_updatedAtRaw = _stmt.getLong(_columnIndexOfUpdatedAt)
			}
			val _updatedAtInstant: Instant? = dao.__converters.fromLongToInstant(_updatedAtRaw)
			if (_updatedAtInstant == null) {
				// Same rule as created_at: a NULL or unconvertible updated_at aborts the whole
				// read instead of yielding a partial entity.
				error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
			} else {
				_tmpUpdatedAt = _updatedAtInstant
			}
			// Arguments are positional, so this order must follow the SourceTrackEntity
			// constructor exactly.
			_result = SourceTrackEntity(_tmpId,_tmpParentTrackId,_tmpSourceType,_tmpSourceId,_tmpIdAtSource,_tmpLocalObservationSubjectId,_tmpAlbumId,_tmpTrackCoverImageId,_tmpTitle,_tmpArtistsJson,_tmpAlbumName,_tmpDurationSeconds,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpStarRating,_tmpComments,_tmpColorId,_tmpCreatedAt,_tmpUpdatedAt)
		} else {
			_result = null
		}
		return _result
	} finally {
		// Runs on return and on every exception above, so the statement never outlives this call.
		_stmt.close()
	}
}
