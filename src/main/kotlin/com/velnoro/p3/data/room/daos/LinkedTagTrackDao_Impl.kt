/*
 * Implements the raw-query track observation by wrapping the caller's RoomRawQuery in a flow that
 * watches the tracks table. On each run, the SQL is prepared on the connection supplied by
 * createFlow, and the query's own binding function fills the arguments. Every result row is then
 * mapped to a TrackEntity by a private converter that looks up columns by name. Because the SQL is
 * arbitrary, that converter copes with columns that are absent from the result. A Converters
 * instance held by the DAO parses release dates.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomDatabase
import androidx.room3.RoomRawQuery
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndex
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate
import kotlin.reflect.KClass

@Suppress("ANNOTATION_TARGETS_NON_EXISTENT_ACCESSOR", "UNCHECKED_CAST", "DEPRECATION")
public class LinkedTagTrackDao_Impl(
  private val __db: RoomDatabase,
) : LinkedTagTrackDao {
  /**
   * One converter instance per DAO, used only for turning the release_date text into a LocalDate.
   */
  private val __converters: Converters = Converters()

  override fun observeTracksByAnyOfTags(query: RoomRawQuery): Flow<List<TrackEntity>> {
    // The SQL text is read once when the flow is built, so every re-run of the block prepares the
    // same statement.
    val _sql: String = query.sql
    // The tracks table name is what ties re-emission to invalidation; a query that reads other
    // tables is not re-run when only those tables change.
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments must be bound before the first step; the RoomRawQuery carries both the SQL and
        // the function that binds its values.
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<TrackEntity> = mutableListOf()
        // step returns false once the rows are exhausted, so a query with no matches emits an
        // empty list.
        while (_stmt.step()) {
          val _item: TrackEntity
          _item = __entityStatementConverter_comVelnoroP3DataRoomEntitiesTrackEntity(_stmt)
          _result.add(_item)
        }
        // The list is the lambda's value and becomes the flow's next emission.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Columns missing from the raw query result fall back to defaults; required text columns throw.
  private fun __entityStatementConverter_comVelnoroP3DataRoomEntitiesTrackEntity(statement: SQLiteStatement): TrackEntity {
    // getColumnIndex returns -1 for a name not present in the result, rather than throwing, which
    // is what allows the per-field fallbacks below.
    val _columnIndexOfTrackId: Int = getColumnIndex(statement, "track_id")
    val _columnIndexOfSyncId: Int = getColumnIndex(statement, "sync_id")
    val _columnIndexOfTitle: Int = getColumnIndex(statement, "title")
    val _columnIndexOfBpm: Int = getColumnIndex(statement, "bpm")
    val _columnIndexOfKeyNote: Int = getColumnIndex(statement, "key_note")
    val _columnIndexOfReleaseDate: Int = getColumnIndex(statement, "release_date")
    val _columnIndexOfLabel: Int = getColumnIndex(statement, "label")
    val _columnIndexOfDurationSeconds: Int = getColumnIndex(statement, "duration_seconds")
    val _columnIndexOfStarRating: Int = getColumnIndex(statement, "star_rating")
    val _columnIndexOfComments: Int = getColumnIndex(statement, "comments")
    val _columnIndexOfColorId: Int = getColumnIndex(statement, "color_id")
    val _columnIndexOfTrackCoverImageId: Int = getColumnIndex(statement, "track_cover_image_id")
    val _columnIndexOfLastNonTangleAddedAt: Int = getColumnIndex(statement, "last_non_tangle_added_at")
    val _columnIndexOfTitleNorm: Int = getColumnIndex(statement, "title_norm")
    val _columnIndexOfSyncProvisional: Int = getColumnIndex(statement, "sync_provisional")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndex(statement, "updated_at_ms")
    val _tmpTrackId: Long
    // A result without track_id still maps, with the id set to 0L.
    if (_columnIndexOfTrackId == -1) {
      _tmpTrackId = 0L
    } else {
      _tmpTrackId = statement.getLong(_columnIndexOfTrackId)
    }
    // sync_id, title and title_norm have no fallback, so a query that omits any of them fails on
    // its first row.
    if (_columnIndexOfSyncId == -1) {
      error("Missing column 'sync_id' for a NON-NULL value, column not found in result.")
    }
    val _tmpSyncId: String = statement.getText(_columnIndexOfSyncId)
    if (_columnIndexOfTitle == -1) {
      error("Missing column 'title' for a NON-NULL value, column not found in result.")
    }
    val _tmpTitle: String = statement.getText(_columnIndexOfTitle)
    // For nullable fields a missing column and a SQL NULL value both produce null.
    val _tmpBpm: Float?
    if (_columnIndexOfBpm == -1) {
      _tmpBpm = null
    } else if (statement.isNull(_columnIndexOfBpm)) {
      _tmpBpm = null
    } else {
      // SQLite returns a double, which is narrowed to Float, so bpm can lose precision beyond
      // float range and digits.
      _tmpBpm = statement.getDouble(_columnIndexOfBpm).toFloat()
    }
    val _tmpKeyNote: String?
    if (_columnIndexOfKeyNote == -1) {
      _tmpKeyNote = null
    } else if (statement.isNull(_columnIndexOfKeyNote)) {
      _tmpKeyNote = null
    } else {
      _tmpKeyNote = statement.getText(_columnIndexOfKeyNote)
    }
    val _tmpReleaseDate: LocalDate?
    if (_columnIndexOfReleaseDate == -1) {
      _tmpReleaseDate = null
    } else {
      val _tmp: String?
      if (statement.isNull(_columnIndexOfReleaseDate)) {
        _tmp = null
      } else {
        _tmp = statement.getText(_columnIndexOfReleaseDate)
      }
      // The raw text, or null for SQL NULL, is handed to the converter, and its result is stored
      // as is.
      _tmpReleaseDate = __converters.fromStringToLocalDate(_tmp)
    }
    val _tmpLabel: String?
    if (_columnIndexOfLabel == -1) {
      _tmpLabel = null
    } else if (statement.isNull(_columnIndexOfLabel)) {
      _tmpLabel = null
    } else {
      _tmpLabel = statement.getText(_columnIndexOfLabel)
    }
    val _tmpDurationSeconds: Int?
    if (_columnIndexOfDurationSeconds == -1) {
      _tmpDurationSeconds = null
    } else if (statement.isNull(_columnIndexOfDurationSeconds)) {
      _tmpDurationSeconds = null
    } else {
      // The stored integer is read as Long and narrowed with toInt, which keeps only the low 32
      // bits.
      _tmpDurationSeconds = statement.getLong(_columnIndexOfDurationSeconds).toInt()
    }
    val _tmpStarRating: Int?
    if (_columnIndexOfStarRating == -1) {
      _tmpStarRating = null
    } else if (statement.isNull(_columnIndexOfStarRating)) {
      _tmpStarRating = null
    } else {
      _tmpStarRating = statement.getLong(_columnIndexOfStarRating).toInt()
    }
    val _tmpComments: String?
    if (_columnIndexOfComments == -1) {
      _tmpComments = null
    } else if (statement.isNull(_columnIndexOfComments)) {
      _tmpComments = null
    } else {
      _tmpComments = statement.getText(_columnIndexOfComments)
    }
    val _tmpColorId: Int?
    if (_columnIndexOfColorId == -1) {
      _tmpColorId = null
    } else if (statement.isNull(_columnIndexOfColorId)) {
      _tmpColorId = null
    } else {
      _tmpColorId = statement.getLong(_columnIndexOfColorId).toInt()
    }
    val _tmpTrackCoverImageId: Long?
    if (_columnIndexOfTrackCoverImageId == -1) {
      _tmpTrackCoverImageId = null
    } else if (statement.isNull(_columnIndexOfTrackCoverImageId)) {
      _tmpTrackCoverImageId = null
    } else {
      _tmpTrackCoverImageId = statement.getLong(_columnIndexOfTrackCoverImageId)
    }
    val _tmpLastNonTangleAddedAt: Long?
    if (_columnIndexOfLastNonTangleAddedAt == -1) {
      _tmpLastNonTangleAddedAt = null
    } else if (statement.isNull(_columnIndexOfLastNonTangleAddedAt)) {
      _tmpLastNonTangleAddedAt = null
    } else {
      _tmpLastNonTangleAddedAt = statement.getLong(_columnIndexOfLastNonTangleAddedAt)
    }
    if (_columnIndexOfTitleNorm == -1) {
      error("Missing column 'title_norm' for a NON-NULL value, column not found in result.")
    }
    val _tmpTitleNorm: String = statement.getText(_columnIndexOfTitleNorm)
    val _tmpSyncProvisional: Boolean
    // A missing sync_provisional column defaults to false.
    if (_columnIndexOfSyncProvisional == -1) {
      _tmpSyncProvisional = false
    } else {
      // Any non-zero stored integer counts as true, for example 1 or 2, while 0 gives false.
      _tmpSyncProvisional = statement.getLong(_columnIndexOfSyncProvisional).toInt() != 0
    }
    val _tmpUpdatedAtMs: Long
    // A result without updated_at_ms maps to 0L.
    if (_columnIndexOfUpdatedAtMs == -1) {
      _tmpUpdatedAtMs = 0L
    } else {
      _tmpUpdatedAtMs = statement.getLong(_columnIndexOfUpdatedAtMs)
    }
    // Arguments are positional, so their order must match the TrackEntity constructor parameters.
    return TrackEntity(_tmpTrackId, _tmpSyncId, _tmpTitle, _tmpBpm, _tmpKeyNote, _tmpReleaseDate, _tmpLabel, _tmpDurationSeconds, _tmpStarRating, _tmpComments, _tmpColorId, _tmpTrackCoverImageId, _tmpLastNonTangleAddedAt, _tmpTitleNorm, _tmpSyncProvisional, _tmpUpdatedAtMs)
  }

  public companion object {
    /**
     * Both lists are empty, so this DAO declares no converter classes it needs from outside.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
