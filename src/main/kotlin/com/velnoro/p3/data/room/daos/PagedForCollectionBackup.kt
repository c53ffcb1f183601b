/*
 * Reads one page of rows for two entity types, library folders and tracks, and both readers share
 * the same structure. Each one prepares the caller's SQL and binds limit and offset as its first
 * two parameters. It resolves every needed column index by name once, before stepping, and then
 * converts each row field by field into an entity, mapping SQL NULL to Kotlin null where the
 * entity field allows it. Rows come back in query order, an empty list results when nothing
 * matches, and the statement is always closed in a finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.datetime.LocalDate

public suspend fun LibraryFolderDao_Impl.pagedForCollectionBackup(
    _connection: SQLiteConnection,
    _sql: String,
    limit: Int,
    offset: Int,
): List<LibraryFolderEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // Int limit and offset are widened to Long without loss, so any Int value, negatives included,
    // is bound unchanged.
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, offset.toLong())
    // Indexes are found by column name, not by position, so the SELECT may list columns in any
    // order. If any of these ten names is missing, getColumnIndexOrThrow throws before a single
    // row is read.
    val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
    val _columnIndexOfFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "folder_id_at_source")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt,
        "parent_folder_id_at_source")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _result: MutableList<LibraryFolderEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: LibraryFolderEntity
      val _tmpSourceType: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfSourceType)
      // The stored text only becomes the enum through the converter, so handling of unrecognised
      // text is left to that converter.
      _tmpSourceType = __converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpFolderIdAtSource: String
      _tmpFolderIdAtSource = _stmt.getText(_columnIndexOfFolderIdAtSource)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpParentFolderIdAtSource: String?
      if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
        _tmpParentFolderIdAtSource = null
      } else {
        _tmpParentFolderIdAtSource = _stmt.getText(_columnIndexOfParentFolderIdAtSource)
      }
      val _tmpPosition: Int
      // Position is read as a 64-bit integer and narrowed with toInt, which keeps the low 32 bits.
      // A stored 4294967301 would come back as 5.
      _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
      val _tmpKind: String
      _tmpKind = _stmt.getText(_columnIndexOfKind)
      val _tmpStatus: String
      _tmpStatus = _stmt.getText(_columnIndexOfStatus)
      val _tmpCreatedAt: Instant?
      val _tmp_1: Long?
      if (_stmt.isNull(_columnIndexOfCreatedAt)) {
        _tmp_1 = null
      } else {
        _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
      }
      _tmpCreatedAt = __converters.fromLongToInstant(_tmp_1)
      if (_tmpCreatedAt == null) {
        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      }
      val _tmpUpdatedAt: Instant?
      val _tmp_2: Long?
      if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
        _tmp_2 = null
      } else {
        _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
      }
      _tmpUpdatedAt = __converters.fromLongToInstant(_tmp_2)
      if (_tmpUpdatedAt == null) {
        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      }
      // Constructor arguments are positional, so they must follow LibraryFolderEntity's parameter
      // order. Swapping two fields of the same type, such as kind and status, would still compile.
      _item =
          LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Uses the same prepare, bind, resolve and map flow as the folder reader, but for sixteen track
 * columns. There is no explicit error() check here; nullable fields are guarded with isNull, and
 * the others are read directly.
 */
internal suspend fun TrackDao_Impl.pagedForCollectionBackup(_connection: SQLiteConnection, _sql: String, limit: Int, offset: Int): List<TrackEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, offset.toLong())
    // Every one of these sixteen names must be present in the result set, or the lookup throws
    // before stepping.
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
    val _columnIndexOfLastNonTangleAddedAt: Int = getColumnIndexOrThrow(_stmt, "last_non_tangle_added_at")
    val _columnIndexOfTitleNorm: Int = getColumnIndexOrThrow(_stmt, "title_norm")
    val _columnIndexOfSyncProvisional: Int = getColumnIndexOrThrow(_stmt, "sync_provisional")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _result: MutableList<TrackEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: TrackEntity
      val _tmpTrackId: Long
      _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      val _tmpSyncId: String
      _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpBpm: Float?
      if (_stmt.isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        // BPM is read as a double and narrowed to Float, which keeps about seven significant
        // digits. 128.0 stays exact, while 127.999999999 becomes 128.0.
        _tmpBpm = _stmt.getDouble(_columnIndexOfBpm).toFloat()
      }
      val _tmpKeyNote: String?
      if (_stmt.isNull(_columnIndexOfKeyNote)) {
        _tmpKeyNote = null
      } else {
        _tmpKeyNote = _stmt.getText(_columnIndexOfKeyNote)
      }
      val _tmpReleaseDate: LocalDate?
      val _tmp: String?
      if (_stmt.isNull(_columnIndexOfReleaseDate)) {
        _tmp = null
      } else {
        _tmp = _stmt.getText(_columnIndexOfReleaseDate)
      }
      // The possibly-null string goes straight to the converter, so NULL handling for the release
      // date takes place inside the converter, not here.
      _tmpReleaseDate = __converters.fromStringToLocalDate(_tmp)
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
        // Duration, star rating and color id are each narrowed from Long with toInt, with the same
        // low-32-bit wrap as folder position.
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
      val _tmp_1: Int
      // Any nonzero value reads as true. Because toInt runs before the comparison, a stored
      // 4294967296 narrows to 0 and reads as false.
      _tmp_1 = _stmt.getLong(_columnIndexOfSyncProvisional).toInt()
      _tmpSyncProvisional = _tmp_1 != 0
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      // These arguments are positional as well and must match TrackEntity's constructor order.
      _item = TrackEntity(_tmpTrackId,_tmpSyncId,_tmpTitle,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpDurationSeconds,_tmpStarRating,_tmpComments,_tmpColorId,_tmpTrackCoverImageId,_tmpLastNonTangleAddedAt,_tmpTitleNorm,_tmpSyncProvisional,_tmpUpdatedAtMs)
      _result.add(_item)
    }
    return _result
  } finally {
    // Closing in finally releases the statement even when a converter or getter throws partway
    // through the page.
    _stmt.close()
  }
}
