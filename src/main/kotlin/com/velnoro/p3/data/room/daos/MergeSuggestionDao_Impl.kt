/*
 * Reads and writes rows of the merge_suggestions table through a RoomDatabase, turning each row
 * into a MergeSuggestionEntity and converting the status with one shared Converters instance.
 * Writes run through performSuspending as writable transactions, and one-shot reads run as
 * read-only calls. The observe methods return flows from createFlow that run their query again
 * whenever one of the listed tables changes. Every pending read or count also requires both track
 * ids to exist in tracks, so suggestions left by deleted tracks stay hidden until
 * deleteStaleSuggestions removes them. Each method prepares its own statement and closes it in a
 * finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Holds the database it was built with, and every query runs on a connection that
 * performSuspending or createFlow takes from it.
 */
public class MergeSuggestionDao_Impl(
  private val db: RoomDatabase,
) : MergeSuggestionDao {
  /**
   * The insert adapter and every reader share this converter, so a status is written and parsed
   * back as the same text. The literal status filters in the SQL, such as 'PENDING', only match
   * rows if the converter writes that same text.
   */
  internal val __converters: Converters = Converters()

  private val insertAdapterOfMergeSuggestionEntity: EntityInsertAdapter<MergeSuggestionEntity> =
    object : EntityInsertAdapter<MergeSuggestionEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a new entity is not stored under key 0. OR
      // REPLACE means an entity whose key or unique columns clash with an existing row replaces
      // that row: inserting id 5 again overwrites row 5, including its status.
      protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `merge_suggestions` (`id`,`track_id_a`,`track_id_b`,`score`,`status`,`created_at`,`updated_at`,`merge_origin`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Binds the fields in the column order of the INSERT, starting at 1. The status goes in as
      // converter text, and a null merge origin is bound as SQL NULL rather than as text.
      protected override fun bind(statement: SQLiteStatement, entity: MergeSuggestionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.trackIdA)
        statement.bindLong(3, entity.trackIdB)
        // The score is widened to Double to match bindDouble and the getDouble used when rows are
        // read back.
        statement.bindDouble(4, entity.score.toDouble())
        statement.bindText(5, this@MergeSuggestionDao_Impl.__converters.fromMergeSuggestionStatusToString(entity.status))
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
        val _tmpMergeOrigin: String? = entity.mergeOrigin
        if (_tmpMergeOrigin == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpMergeOrigin)
        }
      }
    }

  /**
   * The whole list is inserted in one writable transaction, so a failure part way rolls back the
   * rows this call already inserted. An empty list inserts nothing.
   */
  public override suspend fun insertAll(suggestions: List<MergeSuggestionEntity>): Unit = performSuspending(db, false, true) { _connection ->
    this@MergeSuggestionDao_Impl.insertAdapterOfMergeSuggestionEntity.insert(_connection, suggestions)
  }

  public override fun observePendingSuggestions(): Flow<List<MergeSuggestionEntity>> {
    // Rows come back highest score first, and the two IN subqueries drop pairs where either track
    // no longer exists.
    val _sql: String = "SELECT * FROM merge_suggestions WHERE status = 'PENDING' AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks) ORDER BY score DESC"
    // Both tables are observed, so a new suggestion or a deleted track makes the flow run the
    // query again and emit a fresh list.
    return createFlow(db, false, arrayOf("merge_suggestions", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop, and a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackIdA: Int = getColumnIndexOrThrow(_stmt, "track_id_a")
        val _columnIndexOfTrackIdB: Int = getColumnIndexOrThrow(_stmt, "track_id_b")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfMergeOrigin: Int = getColumnIndexOrThrow(_stmt, "merge_origin")
        val _result: MutableList<MergeSuggestionEntity> = mutableListOf<MergeSuggestionEntity>()
        // Each step moves to the next row. With no pending rows the loop never runs and the flow
        // emits an empty list.
        while (_stmt.step()) {
          val _item: MergeSuggestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTrackIdA: Long
          _tmpTrackIdA = _stmt.getLong(_columnIndexOfTrackIdA)
          val _tmpTrackIdB: Long
          _tmpTrackIdB = _stmt.getLong(_columnIndexOfTrackIdB)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpStatus: MergeSuggestionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = this@MergeSuggestionDao_Impl.__converters.fromStringToMergeSuggestionStatus(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpMergeOrigin: String?
          if (!_stmt.isNull(_columnIndexOfMergeOrigin)) {
            _tmpMergeOrigin = _stmt.getText(_columnIndexOfMergeOrigin)
          } else {
            _tmpMergeOrigin = null
          }
          _item = MergeSuggestionEntity(_tmpId,_tmpTrackIdA,_tmpTrackIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpMergeOrigin)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or the status
        // conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same filter as observePendingSuggestions, without ordering, and reads it once in a
   * read-only call instead of observing it.
   */
  public override suspend fun countPendingSuggestions(): Int {
    val _sql: String = "SELECT COUNT(*) FROM merge_suggestions WHERE status = 'PENDING' AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks)"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, so the 0 branch only guards against a
        // missing row. The Long count is narrowed to Int with toInt.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL puts LIMIT before OFFSET under the same score ordering. With 20 and 40 bound to them,
   * the page holds the 41st to 60th highest-scoring pending rows. queryPendingSuggestionsPage runs
   * the SQL on this connection.
   */
  public override suspend fun getPendingSuggestionsPage(limit: Int, offset: Int): List<MergeSuggestionEntity> {
    val _sql: String = "SELECT * FROM merge_suggestions WHERE status = 'PENDING' AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks) ORDER BY score DESC LIMIT ? OFFSET ?"
    return performSuspending(db, true, false) { _connection ->
      queryPendingSuggestionsPage(_connection, _sql, limit, offset)
    }
  }

  /**
   * Returns the highest-scoring pending suggestions, capped by limit, with the query run by
   * queryPendingSuggestions on the read-only connection.
   */
  public override suspend fun getPendingSuggestions(limit: Int): List<MergeSuggestionEntity> {
    val _sql: String = "SELECT * FROM merge_suggestions WHERE status = 'PENDING' AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks) ORDER BY score DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      queryPendingSuggestions(_connection, _sql, limit)
    }
  }

  /**
   * Emits the pending count again whenever merge_suggestions or tracks change, so deleting a track
   * can lower the count without any change to the suggestions themselves.
   */
  public override fun observePendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM merge_suggestions WHERE status = 'PENDING' AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks)"
    return createFlow(db, false, arrayOf("merge_suggestions", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * minScore is inclusive: with 0.9, a row scoring exactly 0.9 is counted.
   */
  public override fun observeAutoMergeableCount(minScore: Double): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM merge_suggestions WHERE status = 'PENDING' AND score >= ? AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks)"
    return createFlow(db, false, arrayOf("merge_suggestions", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, minScore)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the half-open range [minScore, maxScore). With 0.7 and 0.9, a score of 0.7 counts and
   * 0.9 does not, so ranges that share a bound never count a row twice.
   */
  public override fun observePendingCountInRange(minScore: Double, maxScore: Double): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM merge_suggestions WHERE status = 'PENDING' AND score >= ? AND score < ? AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks)"
    return createFlow(db, false, arrayOf("merge_suggestions", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, minScore)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, maxScore)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A suggestion counts if the track is on either side, and the same id is bound to both
   * placeholders.
   */
  public override fun observePendingCountForTrack(trackId: Long): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM merge_suggestions
        |        WHERE status = 'PENDING'
        |          AND (track_id_a = ? OR track_id_b = ?)
        |          AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks)
        """.trimMargin()
    return createFlow(db, false, arrayOf("merge_suggestions", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts pending suggestions where either track is the parent of a source track with one of the
   * given source types, while still requiring both tracks to exist in tracks.
   */
  public override fun observePendingCountForSourceTypes(sourceTypeIds: List<String>): Flow<Int> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        SELECT COUNT(*) FROM merge_suggestions
        |        WHERE status = 'PENDING'
        |          AND (
        |            track_id_a IN (
        |                SELECT DISTINCT parent_track_id FROM source_tracks
        |                WHERE source_type IN (""".trimMargin())
    // An empty list leaves IN () with no placeholders, which SQLite treats as false, so the count
    // is then 0.
    val _inputSize: Int = sourceTypeIds.size
    // Adds one placeholder per source type. The list is expanded again for the track_id_b branch,
    // so the statement has twice as many parameters as the list has items.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("""
        |
        |            )
        |            OR track_id_b IN (
        |                SELECT DISTINCT parent_track_id FROM source_tracks
        |                WHERE source_type IN (""".trimMargin())
    appendPlaceholders(_stringBuilder, sourceTypeIds.size)
    _stringBuilder.append(")")
    _stringBuilder.append("""
        |
        |            )
        |          )
        |          AND track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks)
        """.trimMargin())
    val _sql: String = _stringBuilder.toString()
    // source_tracks is observed too, so adding or removing source tracks makes the flow emit the
    // count again.
    return createFlow(db, false, arrayOf("merge_suggestions", "source_tracks", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Fills the first IN list at parameters 1 through size.
        for (_item: String in sourceTypeIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The second IN list starts right after the first. With ["a", "b"] the binds are 1=a, 2=b,
        // 3=a, 4=b.
        _argIndex = 1 + _inputSize
        for (_item_1: String in sourceTypeIds) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches the ordered pair only, so a row stored as (B, A) is not found when called with (A, B).
   * Unlike the pending queries it ignores status and track existence, so it also returns
   * dismissed, merged or stale rows. If several rows match, LIMIT 1 returns just one.
   */
  public override suspend fun findSuggestion(trackIdA: Long, trackIdB: Long): MergeSuggestionEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM merge_suggestions
        |        WHERE track_id_a = ? AND track_id_b = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackIdA)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackIdB)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackIdA: Int = getColumnIndexOrThrow(_stmt, "track_id_a")
        val _columnIndexOfTrackIdB: Int = getColumnIndexOrThrow(_stmt, "track_id_b")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfMergeOrigin: Int = getColumnIndexOrThrow(_stmt, "merge_origin")
        val _result: MergeSuggestionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTrackIdA: Long
          _tmpTrackIdA = _stmt.getLong(_columnIndexOfTrackIdA)
          val _tmpTrackIdB: Long
          _tmpTrackIdB = _stmt.getLong(_columnIndexOfTrackIdB)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpStatus: MergeSuggestionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = this@MergeSuggestionDao_Impl.__converters.fromStringToMergeSuggestionStatus(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpMergeOrigin: String?
          if (!_stmt.isNull(_columnIndexOfMergeOrigin)) {
            _tmpMergeOrigin = _stmt.getText(_columnIndexOfMergeOrigin)
          } else {
            _tmpMergeOrigin = null
          }
          _result = MergeSuggestionEntity(_tmpId,_tmpTrackIdA,_tmpTrackIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpMergeOrigin)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by id whatever its status, and returns null when the id is absent.
   */
  public override suspend fun findSuggestionById(id: Long): MergeSuggestionEntity? {
    val _sql: String = "SELECT * FROM merge_suggestions WHERE id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackIdA: Int = getColumnIndexOrThrow(_stmt, "track_id_a")
        val _columnIndexOfTrackIdB: Int = getColumnIndexOrThrow(_stmt, "track_id_b")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfMergeOrigin: Int = getColumnIndexOrThrow(_stmt, "merge_origin")
        val _result: MergeSuggestionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTrackIdA: Long
          _tmpTrackIdA = _stmt.getLong(_columnIndexOfTrackIdA)
          val _tmpTrackIdB: Long
          _tmpTrackIdB = _stmt.getLong(_columnIndexOfTrackIdB)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpStatus: MergeSuggestionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = this@MergeSuggestionDao_Impl.__converters.fromStringToMergeSuggestionStatus(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpMergeOrigin: String?
          if (!_stmt.isNull(_columnIndexOfMergeOrigin)) {
            _tmpMergeOrigin = _stmt.getText(_columnIndexOfMergeOrigin)
          } else {
            _tmpMergeOrigin = null
          }
          _result = MergeSuggestionEntity(_tmpId,_tmpTrackIdA,_tmpTrackIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpMergeOrigin)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of any status, including rows whose tracks are gone. queryAllSuggestions
   * maps the rows.
   */
  public override suspend fun getAllSuggestions(): List<MergeSuggestionEntity> {
    val _sql: String = "SELECT * FROM merge_suggestions"
    return performSuspending(db, true, false) { _connection ->
      queryAllSuggestions(_connection, _sql)
    }
  }

  /**
   * Overwrites the status of the row with this id whatever its current status, unlike the
   * PENDING-guarded updates below. An unknown id changes nothing and raises no error.
   */
  public override suspend fun updateStatus(
    id: Long,
    status: MergeSuggestionStatus,
    updatedAt: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE merge_suggestions SET status = ?, updated_at = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Converts the status with the same converter used on insert, so the text written matches
        // what the readers parse.
        val _tmp: String = this@MergeSuggestionDao_Impl.__converters.fromMergeSuggestionStatusToString(status)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // One step runs the UPDATE, and the number of rows changed is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only a pending row gets the new score. Once a row is dismissed or merged, the call leaves it
   * as it is without raising an error.
   */
  public override suspend fun updatePendingScore(
    id: Long,
    score: Double,
    updatedAt: Long,
  ) {
    val _sql: String = "UPDATE merge_suggestions SET score = ?, updated_at = ? WHERE id = ? AND status = 'PENDING'"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, score)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes a row only while it is pending, so dismissed and merged rows survive this call.
   */
  public override suspend fun deletePendingSuggestion(id: Long) {
    val _sql: String = "DELETE FROM merge_suggestions WHERE id = ? AND status = 'PENDING'"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves a row from either dismissal status back to PENDING and sets updated_at. A MERGED or
   * already PENDING row is unchanged.
   */
  public override suspend fun restoreDismissedSuggestion(id: Long, now: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE merge_suggestions SET status = 'PENDING', updated_at = ?
        |        WHERE id = ? AND status IN ('DISMISSED', 'TEMPORARILY_DISMISSED')
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns every temporarily dismissed suggestion to PENDING in one statement, while permanently
   * DISMISSED rows stay dismissed.
   */
  public override suspend fun resetTemporaryDismissals(now: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE merge_suggestions
        |        SET status = 'PENDING', updated_at = ?
        |        WHERE status = 'TEMPORARILY_DISMISSED'
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Dismisses only the pending suggestions that name the track on either side. Parameter 1 is the
   * timestamp, and parameters 2 and 3 both carry trackId.
   */
  public override suspend fun dismissSuggestionsForTrack(trackId: Long, now: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE merge_suggestions SET status = 'DISMISSED', updated_at = ?
        |        WHERE (track_id_a = ? OR track_id_b = ?) AND status = 'PENDING'
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, trackId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, trackId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every suggestion that names the track on either side, whatever its status.
   */
  public override suspend fun deleteSuggestionsForTrack(trackId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM merge_suggestions WHERE track_id_a = ? OR track_id_b = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, trackId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks pending suggestions MERGED when either of their track ids is in the list, all in one
   * writable transaction.
   */
  public override suspend fun markPendingSuggestionsMergedForTracks(trackIds: List<Long>, now: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        UPDATE merge_suggestions SET status = 'MERGED', updated_at = ?
        |        WHERE status = 'PENDING'
        |          AND (track_id_a IN (""".trimMargin())
    // An empty list gives two empty IN () lists, which SQLite treats as false, so nothing is
    // updated.
    val _inputSize: Int = trackIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") OR track_id_b IN (")
    appendPlaceholders(_stringBuilder, trackIds.size)
    _stringBuilder.append("))")
    // Adds only a trailing newline and indentation, which do not change what the statement does.
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Parameter 1 is now, so the first id list starts at 2 and the second at 2 plus size. With
      // [7, 9] the binds are 1=now, 2=7, 3=9, 4=7, 5=9.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      for (_item: Long in trackIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _argIndex = 2 + _inputSize
      for (_item_1: Long in trackIds) {
        _stmt.bindLong(_argIndex, _item_1)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears the whole table, whatever the status, in one transaction.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM merge_suggestions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes rows where either track is missing from tracks, which are the same rows the pending
   * queries already hide.
   */
  public override suspend fun deleteStaleSuggestions(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM merge_suggestions
        |        WHERE track_id_a NOT IN (SELECT track_id FROM tracks)
        |           OR track_id_b NOT IN (SELECT track_id FROM tracks)
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both lists are empty, so this DAO declares no required column or return-type converter
   * classes.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
