/*
 * Fetches every source track row of one source that matches any of a list of ids at source, and
 * turns each row into a SourceTrackEntity. It binds the source type, the source id and then one
 * text argument per list entry, so the caller's query text must carry exactly two plus
 * idsAtSource.size placeholders in that order. Rows are decoded with the same column mapping and
 * converters as the single-row lookup beside it and are collected in the order the statement
 * returns them. The statement is closed on success and on failure.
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
 * Returns an empty list, not null, when nothing matches. An exception on any row discards the rows
 * collected so far.
 */
internal suspend fun readSourceTrackBySourceAndIdsAtSource(
	connection: SQLiteConnection,
	_sql: String,
	dao: SourceTrackDao_Impl,
	sourceType: SourceTypeEntity,
	sourceId: Long,
	idsAtSource: List<String>,
): List<SourceTrackEntity> {
	// The caller owns the connection; this function only owns the statement it prepares here.
	val _stmt: SQLiteStatement = connection.prepare(_sql)
	try {
		var _argIndex: Int = 1
		// Positions 1 and 2 are fixed; the id list always starts at position 3.
		_stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(sourceType))
		_argIndex = 2
		_stmt.bindLong(_argIndex, sourceId)
		_argIndex = 3
		// Each id gets the next position. With three ids they land on 3, 4 and 5; with an empty
		// list nothing is bound past position 2. If the list's size does not match the placeholder
		// count, some placeholders stay unbound or binding goes past the last one.
		for (_item: String in idsAtSource) {
			_stmt.bindText(_argIndex, _item)
			_argIndex++
		}
		// Indexes are looked up once per call, not per row, and a column the query does not return
		// throws before any row is read.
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
		// Each true step yields one entity. The loop stops at the first false, so zero matching
		// rows give the empty list created above.
		while (_stmt.step()) {
			val _entity: SourceTrackEntity
			val _tmpId: Long
			_tmpId = _stmt.getLong(_columnIndexOfId)
			val _tmpParentTrackId: Long
			_tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
			val _tmpSourceType: SourceTypeEntity
			val _sourceTypeText: String
			_sourceTypeText = _stmt.getText(_columnIndexOfSourceType)
			// Text that the converter cannot map has no fallback here; its outcome depends on the
			// converter.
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
				// toInt keeps the low 32 bits of the stored value; a stored 4294967297 becomes 1.
				_tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
			}
			val _tmpBpm: Float?
			if (_stmt.isNull(_columnIndexOfBpm)) {
				_tmpBpm = null
			} else {
				// Narrowing Double to Float loses digits beyond about seven significant places.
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
			// A NULL release_date reaches the converter as null, and the converter's result is
			// stored as is.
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
				// A NULL created_at, or a value the converter maps to null, throws here and
				// abandons the whole list, not just this row.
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
				// updated_at follows the same rule as created_at.
				error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
			} else {
				_tmpUpdatedAt = _updatedAtInstant
			}
			// The positional argument order must match the SourceTrackEntity constructor.
			_entity = SourceTrackEntity(_tmpId,_tmpParentTrackId,_tmpSourceType,_tmpSourceId,_tmpIdAtSource,_tmpLocalObservationSubjectId,_tmpAlbumId,_tmpTrackCoverImageId,_tmpTitle,_tmpArtistsJson,_tmpAlbumName,_tmpDurationSeconds,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpStarRating,_tmpComments,_tmpColorId,_tmpCreatedAt,_tmpUpdatedAt)
			// Entities are appended in step order, so the list order follows the query's ORDER BY,
			// if any, and not the order of idsAtSource.
			_result.add(_entity)
		}
		return _result
	} finally {
		// Closes the statement whether the loop finished or threw partway through.
		_stmt.close()
	}
}
