/*
 * Looks up tracks by binding a title, a list of artist names and an artist count into the given
 * SQL, then maps each row into a TrackEntity by column name. The title goes to parameter 1, the
 * names go to parameters 2 onward, and the count goes right after the last name, so the
 * placeholder order in the SQL must match this layout. The release date text passes through the
 * DAO's converters, and every other column is read directly, with NULL checks on the nullable
 * ones. The statement is closed in finally on both success and failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.datetime.LocalDate

/**
 * inputSize must equal artistNames.size for the count to land right after the last name. For
 * example, three names fill parameters 2 to 4, and the count goes to 2 + 3 = 5.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantNullableReturnType", "USELESS_CAST")
public fun tracksForArtistAndTitle(
  dao: TrackDao_Impl,
  connection: SQLiteConnection,
  sql: String,
  trackTitle: String,
  artistNames: List<String>,
  inputSize: Int,
  artistCount: Int
): List<TrackEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, trackTitle)
    // Names start at index 2 because index 1 already holds the title.
    _argIndex = 2
    for (_item: String in artistNames) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    // The index is reset to 2 instead of being taken from the loop, so the count's position
    // depends on inputSize, not on how many names the loop bound.
    _argIndex = 2
    val _tmpArtistCount: Long = artistCount.toLong()
    _stmt.bindLong(_argIndex + inputSize, _tmpArtistCount)
    // Each column index is resolved by name once, before any row is read. getColumnIndexOrThrow
    // throws if a name is absent from the result, so the SELECT must return every one of these
    // columns.
    val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
    val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
    val _columnIndexOfKeyNote: Int = getColumnIndexOrThrow(_stmt, "key_note")
    val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
    val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
    val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "duration_seconds")
    val _columnIndexOfStarRating: Int = getColumnIndexOrThrow(_stmt, "star_rating")
    val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
    val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "color_id")
    val _columnIndexOfTrackCoverImageId: Int = getColumnIndexOrThrow(_stmt, "track_cover_image_id")
    val _columnIndexOfLastNonTangleAddedAt: Int =
        getColumnIndexOrThrow(_stmt, "last_non_tangle_added_at")
    val _columnIndexOfTitleNorm: Int = getColumnIndexOrThrow(_stmt, "title_norm")
    val _columnIndexOfSyncProvisional: Int = getColumnIndexOrThrow(_stmt, "sync_provisional")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _result: MutableList<TrackEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item_1: TrackEntity
      val _tmpTrackId: Long
      // track_id, sync_id, title, title_norm, sync_provisional and updated_at_ms have no NULL
      // check, so they are read as always present.
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // The stored real is read as a Double and narrowed to Float, which can drop precision.
        _tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
      }
      val _tmpKeyNote: String?
      if (_stmt.isNull(_columnIndexOfKeyNote)) {
        _tmpKeyNote = null
      } else {
        _tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
      }
      val _tmpReleaseDate: String?
      if (_stmt.isNull(_columnIndexOfReleaseDate)) {
        _tmpReleaseDate = null
      } else {
        _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
      }
      // The release date is the only column passed through a converter, which turns the nullable
      // text into a LocalDate?.
      val _tmp: LocalDate? = dao.__converters.fromStringToLocalDate(_tmpReleaseDate)
      val _tmpLabel: String?
      if (_stmt.isNull(_columnIndexOfLabel)) {
        _tmpLabel = null
      } else {
        _tmpLabel = _stmt.getText(_columnIndexOfLabel)
      }
      val _tmpDurationSeconds: Int?
      if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
        _tmpDurationSeconds = null
      } else {
        // Integer columns come back as Long. toInt keeps only the low 32 bits, so a stored value
        // above Int range would not survive unchanged.
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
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
      val _tmpTrackCoverImageId: Long?
      if (_stmt.isNull(_columnIndexOfTrackCoverImageId)) {
        _tmpTrackCoverImageId = null
      } else {
        _tmpTrackCoverImageId = _stmt.getLong(_columnIndexOfTrackCoverImageId)
      }
      val _tmpLastNonTangleAddedAt: Long?
      if (_stmt.isNull(_columnIndexOfLastNonTangleAddedAt)) {
        _tmpLastNonTangleAddedAt = null
      } else {
        _tmpLastNonTangleAddedAt = _stmt.getLong(_columnIndexOfLastNonTangleAddedAt)
      }
      val _tmpTitleNorm: String
      _tmpTitleNorm = _stmt.getText(_columnIndexOfTitleNorm)
      val _tmpSyncProvisional: Boolean
      // The flag is stored as an integer, where any non-zero value becomes true and 0 becomes
      // false.
      _tmpSyncProvisional = _stmt.getLong(_columnIndexOfSyncProvisional).toInt() != 0
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      // The arguments are positional, so their order must track the TrackEntity constructor
      // exactly. Swapping two columns of the same type would compile but would fill the wrong
      // fields.
      _item_1 =
          TrackEntity(_tmpTrackId,_tmpSyncId,_tmpTitle,_tmpBpm,_tmpKeyNote,_tmp,_tmpLabel,_tmpDurationSeconds,_tmpStarRating,_tmpComments,_tmpColorId,_tmpTrackCoverImageId,_tmpLastNonTangleAddedAt,_tmpTitleNorm,_tmpSyncProvisional,_tmpUpdatedAtMs)
      _result.add(_item_1)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
