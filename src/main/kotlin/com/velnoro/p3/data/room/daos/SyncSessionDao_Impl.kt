/*
 * Stores and queries sync session rows in the sync_sessions table through the database passed to
 * the constructor. Each method runs its SQL inside performSuspending, where the first flag marks
 * the work read-only and the second wraps it in a transaction. Reads prepare a statement, bind
 * arguments, step once and map the row to a SyncSessionEntity; writes bind and step without
 * reading a result. The status column drives what the queries assume: rows are found as
 * IN_PROGRESS, switched to INTERRUPTED, and removed when COMPLETED or INTERRUPTED. Each prepared
 * statement is closed in a finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SyncSessionEntity
import kotlin.reflect.KClass

/**
 * Implements SyncSessionDao; the only state it keeps is the database reference and the insert
 * adapter below, both fixed at construction.
 */
public class SyncSessionDao_Impl(
  private val db: RoomDatabase,
) : SyncSessionDao {
  /**
   * Supplies the INSERT text and binds an entity's fields. The eight placeholders in createQuery
   * and the eight bind indexes must stay in the same column order, or values land in the wrong
   * columns.
   */
  private val insertAdapter: EntityInsertAdapter<SyncSessionEntity> = object :
      EntityInsertAdapter<SyncSessionEntity>() {
    // nullif makes a sessionId of 0 arrive as NULL rather than 0, while any other id is inserted
    // as given. OR ABORT means a constraint conflict, such as a duplicate key, aborts the
    // statement and the insert throws.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `sync_sessions` (`session_id`,`source_id`,`completed_tag_ids`,`completed_link_group_ids`,`total_tag_count`,`started_at`,`last_updated_at`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncSessionEntity) {
      statement.bindLong(1, entity.sessionId)
      statement.bindLong(2, entity.sourceId)
      statement.bindText(3, entity.completedTagIds)
      statement.bindText(4, entity.completedLinkGroupIds)
      // The Int count is widened to Long for binding; reads narrow it back with toInt, which keeps
      // only the low 32 bits.
      statement.bindLong(5, entity.totalTagCount.toLong())
      statement.bindLong(6, entity.startedAt)
      statement.bindLong(7, entity.lastUpdatedAt)
      statement.bindText(8, entity.status)
    }
  }

  /**
   * Runs as a writing transaction and returns the row id the adapter reports for the inserted
   * entity.
   */
  public override suspend fun insert(entity: SyncSessionEntity): Long = performSuspending(db, false,
      true) { _connection ->
    val _result: Long = insertAdapter.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Looks up at most one row by exact session id and returns null when no row matches.
   */
  public override suspend fun getSessionById(sessionId: Long): SyncSessionEntity? {
    val _sql: String = "SELECT * FROM sync_sessions WHERE session_id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        // Columns are found by name because SELECT * gives no fixed order; a missing column throws
        // here before any row is read.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfCompletedTagIds: Int = getColumnIndexOrThrow(_stmt, "completed_tag_ids")
        val _columnIndexOfCompletedLinkGroupIds: Int = getColumnIndexOrThrow(_stmt,
            "completed_link_group_ids")
        val _columnIndexOfTotalTagCount: Int = getColumnIndexOrThrow(_stmt, "total_tag_count")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfLastUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "last_updated_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: SyncSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpCompletedTagIds: String
          _tmpCompletedTagIds = _stmt.getText(_columnIndexOfCompletedTagIds)
          val _tmpCompletedLinkGroupIds: String
          _tmpCompletedLinkGroupIds = _stmt.getText(_columnIndexOfCompletedLinkGroupIds)
          val _tmpTotalTagCount: Int
          _tmpTotalTagCount = _stmt.getLong(_columnIndexOfTotalTagCount).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpLastUpdatedAt: Long
          _tmpLastUpdatedAt = _stmt.getLong(_columnIndexOfLastUpdatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result = SyncSessionEntity(
              sessionId = _tmpSessionId,
              sourceId = _tmpSourceId,
              completedTagIds = _tmpCompletedTagIds,
              completedLinkGroupIds = _tmpCompletedLinkGroupIds,
              totalTagCount = _tmpTotalTagCount,
              startedAt = _tmpStartedAt,
              lastUpdatedAt = _tmpLastUpdatedAt,
              status = _tmpStatus
          )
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
   * Returns the newest IN_PROGRESS session for a source. With rows started at 100 and 200 both in
   * progress, ORDER BY started_at DESC LIMIT 1 yields the one started at 200; with none, null.
   */
  public override suspend fun getActiveSession(sourceId: Long): SyncSessionEntity? {
    val _sql: String =
        "SELECT * FROM sync_sessions WHERE source_id = ? AND status = 'IN_PROGRESS' ORDER BY started_at DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        // Same column lookup and mapping as getSessionById; all three readers must change together
        // if the entity's fields change.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfCompletedTagIds: Int = getColumnIndexOrThrow(_stmt, "completed_tag_ids")
        val _columnIndexOfCompletedLinkGroupIds: Int = getColumnIndexOrThrow(_stmt,
            "completed_link_group_ids")
        val _columnIndexOfTotalTagCount: Int = getColumnIndexOrThrow(_stmt, "total_tag_count")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfLastUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "last_updated_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: SyncSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpCompletedTagIds: String
          _tmpCompletedTagIds = _stmt.getText(_columnIndexOfCompletedTagIds)
          val _tmpCompletedLinkGroupIds: String
          _tmpCompletedLinkGroupIds = _stmt.getText(_columnIndexOfCompletedLinkGroupIds)
          val _tmpTotalTagCount: Int
          _tmpTotalTagCount = _stmt.getLong(_columnIndexOfTotalTagCount).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpLastUpdatedAt: Long
          _tmpLastUpdatedAt = _stmt.getLong(_columnIndexOfLastUpdatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result = SyncSessionEntity(
              sessionId = _tmpSessionId,
              sourceId = _tmpSourceId,
              completedTagIds = _tmpCompletedTagIds,
              completedLinkGroupIds = _tmpCompletedLinkGroupIds,
              totalTagCount = _tmpTotalTagCount,
              startedAt = _tmpStartedAt,
              lastUpdatedAt = _tmpLastUpdatedAt,
              status = _tmpStatus
          )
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
   * Same search as getActiveSession but for INTERRUPTED rows. It again picks the latest
   * started_at, so an older interrupted session for the source is never returned while a newer one
   * exists.
   */
  public override suspend fun getInterruptedSession(sourceId: Long): SyncSessionEntity? {
    val _sql: String =
        "SELECT * FROM sync_sessions WHERE source_id = ? AND status = 'INTERRUPTED' ORDER BY started_at DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfCompletedTagIds: Int = getColumnIndexOrThrow(_stmt, "completed_tag_ids")
        val _columnIndexOfCompletedLinkGroupIds: Int = getColumnIndexOrThrow(_stmt,
            "completed_link_group_ids")
        val _columnIndexOfTotalTagCount: Int = getColumnIndexOrThrow(_stmt, "total_tag_count")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfLastUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "last_updated_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: SyncSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpCompletedTagIds: String
          _tmpCompletedTagIds = _stmt.getText(_columnIndexOfCompletedTagIds)
          val _tmpCompletedLinkGroupIds: String
          _tmpCompletedLinkGroupIds = _stmt.getText(_columnIndexOfCompletedLinkGroupIds)
          val _tmpTotalTagCount: Int
          _tmpTotalTagCount = _stmt.getLong(_columnIndexOfTotalTagCount).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpLastUpdatedAt: Long
          _tmpLastUpdatedAt = _stmt.getLong(_columnIndexOfLastUpdatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result = SyncSessionEntity(
              sessionId = _tmpSessionId,
              sourceId = _tmpSourceId,
              completedTagIds = _tmpCompletedTagIds,
              completedLinkGroupIds = _tmpCompletedLinkGroupIds,
              totalTagCount = _tmpTotalTagCount,
              startedAt = _tmpStartedAt,
              lastUpdatedAt = _tmpLastUpdatedAt,
              status = _tmpStatus
          )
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
   * COUNT(*) > 0 evaluates to 1 or 0 in SQLite. For example, two interrupted rows give COUNT 2,
   * the comparison gives 1, and this returns true.
   */
  public override suspend fun hasInterruptedSession(sourceId: Long): Boolean {
    val _sql: String =
        "SELECT COUNT(*) > 0 FROM sync_sessions WHERE source_id = ? AND status = 'INTERRUPTED'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        val _result: Boolean
        // An aggregate without GROUP BY returns one row even when nothing matches, so the false
        // branch is a fallback rather than the usual no-match path.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single comparison result; any nonzero value counts as true.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no source filter: every IN_PROGRESS row in the table, for all sources, becomes INTERRUPTED
   * and gets last_updated_at = now. Rows in other statuses are untouched, and an empty match is a
   * no-op.
   */
  public override suspend fun markAllInProgressAsInterrupted(now: Long): Unit = performSuspending(db, false,
      true) { _connection ->
    val _sql: String =
        "UPDATE sync_sessions SET status = 'INTERRUPTED', last_updated_at = ? WHERE status = 'IN_PROGRESS'"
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
   * Replaces both completed-id strings outright rather than appending, so callers must pass the
   * full accumulated text each time. An unknown sessionId updates nothing and raises no error.
   */
  public override suspend fun updateProgress(
    sessionId: Long,
    completedTagIds: String,
    completedLinkGroupIds: String,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE sync_sessions 
        |        SET completed_tag_ids = ?, 
        |            completed_link_group_ids = ?, 
        |            last_updated_at = ? 
        |        WHERE session_id = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Bind order follows the placeholders: tag ids, link group ids, the timestamp, then the
      // session id for the WHERE clause.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, completedTagIds)
      _argIndex = 2
      _stmt.bindText(_argIndex, completedLinkGroupIds)
      _argIndex = 3
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindLong(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only ever raises the stored count. A stored 50 with total 40 stays 50, while total 70 makes it
   * 70; last_updated_at is set to now in both cases.
   */
  public override suspend fun raiseTotalTagCount(
    sessionId: Long,
    total: Int,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String =
        "UPDATE sync_sessions SET total_tag_count = MAX(total_tag_count, ?), last_updated_at = ? WHERE session_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, total.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes the status text exactly as given. The queries in this class only look for IN_PROGRESS,
   * INTERRUPTED and COMPLETED, so a row set to any other value is never found or deleted by them.
   */
  public override suspend fun updateStatus(
    sessionId: Long,
    status: String,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String =
        "UPDATE sync_sessions SET status = ?, last_updated_at = ? WHERE session_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes a single session by id; a missing id deletes nothing.
   */
  public override suspend fun delete(sessionId: Long): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM sync_sessions WHERE session_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears every COMPLETED row for one source, leaving that source's other statuses and all other
   * sources untouched.
   */
  public override suspend fun deleteCompletedSessions(sourceId: Long): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String =
        "DELETE FROM sync_sessions WHERE source_id = ? AND status = 'COMPLETED'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Works like deleteCompletedSessions, but for INTERRUPTED rows. Afterwards,
   * hasInterruptedSession for that source returns false until another of its rows is marked
   * interrupted.
   */
  public override suspend fun deleteInterruptedSessions(sourceId: Long): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String =
        "DELETE FROM sync_sessions WHERE source_id = ? AND status = 'INTERRUPTED'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both lists are empty because every column maps straight to Long, Int or String without a type
   * converter.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
