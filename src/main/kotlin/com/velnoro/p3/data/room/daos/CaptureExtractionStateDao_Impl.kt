/*
 * Room data-access implementation for the capture_extraction_states table, turning each DAO call
 * into SQL run on the given RoomDatabase. Writes go through one insert adapter or a prepared
 * DELETE. One-shot reads run inside performSuspending and copy every result row into
 * CaptureExtractionStateEntity objects. The observe methods wrap the same row mapping in
 * createFlow, so the query runs again whenever a listed table changes. Every prepared statement is
 * closed in a finally block, so a failed read or bind still frees it.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements CaptureExtractionStateDao over a single RoomDatabase, which is handed to every query
 * helper below; the object keeps no state besides that database and the insert adapter built once
 * at construction.
 */
@Suppress("ClassName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
internal class CaptureExtractionStateDao_Impl(
  __db: RoomDatabase,
) : CaptureExtractionStateDao {
  /**
   * Database handle passed to performSuspending and createFlow by every method, so all queries
   * share its connections and change tracking.
   */
  private val db: RoomDatabase

  /**
   * Built once in init and reused by upsert, so the INSERT text and bind order are defined in one
   * place.
   */
  private val __insertAdapterOfCaptureExtractionStateEntity: EntityInsertAdapter<CaptureExtractionStateEntity>
  init {
    this.db = __db
    this.__insertAdapterOfCaptureExtractionStateEntity = object : EntityInsertAdapter<CaptureExtractionStateEntity>() {
      // INSERT OR REPLACE makes upsert idempotent: a row that collides on a unique or primary key
      // is deleted and the new one inserted in its place, instead of the insert failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `capture_extraction_states` (`id`,`post_id`,`content_hash_hex`,`status`,`saved_track_sync_id`,`updated_at_ms`) VALUES (?,?,?,?,?,?)"

      // Bind positions 1 to 6 must follow the column list in createQuery exactly, because binding
      // goes by position and not by name.
      protected override fun bind(statement: SQLiteStatement, entity: CaptureExtractionStateEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.postId)
        statement.bindText(3, entity.contentHashHex)
        statement.bindText(4, entity.status)
        // saved_track_sync_id is the only nullable column written here; bindText takes a non-null
        // String, so a null value needs an explicit bindNull.
        val _tmpSavedTrackSyncId: String? = entity.savedTrackSyncId
        if (_tmpSavedTrackSyncId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSavedTrackSyncId)
        }
        statement.bindLong(6, entity.updatedAtMs)
      }
    }
  }

  /**
   * Write path: false marks the work as not read-only and true runs it in a transaction, the same
   * flags the two delete methods use.
   */
  public override suspend fun upsert(item: CaptureExtractionStateEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfCaptureExtractionStateEntity.insert(_connection, item)
  }

  /**
   * Returns the one state row whose id matches, or null if there is none.
   */
  public override suspend fun getById(id: String): CaptureExtractionStateEntity? {
    // LIMIT 1 stops after the first match, so the single step() below is all the reading the query
    // needs.
    val _sql: String = "SELECT * FROM capture_extraction_states WHERE id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name because SELECT * returns them in table order;
        // getColumnIndexOrThrow fails at once if a column has been renamed or dropped, instead of
        // reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSavedTrackSyncId: Int = getColumnIndexOrThrow(_stmt, "saved_track_sync_id")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: CaptureExtractionStateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSavedTrackSyncId: String?
          if (_stmt.isNull(_columnIndexOfSavedTrackSyncId)) {
            _tmpSavedTrackSyncId = null
          } else {
            _tmpSavedTrackSyncId = _stmt.getText(_columnIndexOfSavedTrackSyncId)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = CaptureExtractionStateEntity(
            id = _tmpId,
            postId = _tmpPostId,
            contentHashHex = _tmpContentHashHex,
            status = _tmpStatus,
            savedTrackSyncId = _tmpSavedTrackSyncId,
            updatedAtMs = _tmpUpdatedAtMs,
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
   * Returns every state row for one post, in whatever order SQLite produces, because the query has
   * no ORDER BY; an unknown postId gives an empty list, not null.
   */
  public override suspend fun getByPostId(postId: String): List<CaptureExtractionStateEntity> {
    val _sql: String = "SELECT * FROM capture_extraction_states WHERE post_id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSavedTrackSyncId: Int = getColumnIndexOrThrow(_stmt, "saved_track_sync_id")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CaptureExtractionStateEntity> = mutableListOf()
        // Each step() moves to the next matching row and returns false after the last one, so the
        // loop builds one entity per row.
        while (_stmt.step()) {
          val _item: CaptureExtractionStateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSavedTrackSyncId: String?
          if (_stmt.isNull(_columnIndexOfSavedTrackSyncId)) {
            _tmpSavedTrackSyncId = null
          } else {
            _tmpSavedTrackSyncId = _stmt.getText(_columnIndexOfSavedTrackSyncId)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CaptureExtractionStateEntity(
            id = _tmpId,
            postId = _tmpPostId,
            contentHashHex = _tmpContentHashHex,
            status = _tmpStatus,
            savedTrackSyncId = _tmpSavedTrackSyncId,
            updatedAtMs = _tmpUpdatedAtMs,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Cold Flow of the whole table; createFlow watches capture_extraction_states and runs the query
   * again to emit a fresh full list after each change to it.
   */
  public override fun observeAll(): Flow<List<CaptureExtractionStateEntity>> {
    val _sql: String = "SELECT * FROM capture_extraction_states"
    return createFlow(db, false, arrayOf("capture_extraction_states")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSavedTrackSyncId: Int = getColumnIndexOrThrow(_stmt, "saved_track_sync_id")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CaptureExtractionStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureExtractionStateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSavedTrackSyncId: String?
          if (_stmt.isNull(_columnIndexOfSavedTrackSyncId)) {
            _tmpSavedTrackSyncId = null
          } else {
            _tmpSavedTrackSyncId = _stmt.getText(_columnIndexOfSavedTrackSyncId)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CaptureExtractionStateEntity(
            id = _tmpId,
            postId = _tmpPostId,
            contentHashHex = _tmpContentHashHex,
            status = _tmpStatus,
            savedTrackSyncId = _tmpSavedTrackSyncId,
            updatedAtMs = _tmpUpdatedAtMs,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits only rows in the 'saved' status that also have a sync id; rows marked 'saved' with a
   * NULL id are left out.
   */
  public override fun observeSaved(): Flow<List<CaptureExtractionStateEntity>> {
    val _sql: String = """
        SELECT * FROM capture_extraction_states
        WHERE status = 'saved'
        AND saved_track_sync_id IS NOT NULL
        """
    return createFlow(db, false, arrayOf("capture_extraction_states")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSavedTrackSyncId: Int = getColumnIndexOrThrow(_stmt, "saved_track_sync_id")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CaptureExtractionStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureExtractionStateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // The query already excludes NULL here, so this branch always takes the getText path for
          // rows of this flow.
          val _tmpSavedTrackSyncId: String?
          if (_stmt.isNull(_columnIndexOfSavedTrackSyncId)) {
            _tmpSavedTrackSyncId = null
          } else {
            _tmpSavedTrackSyncId = _stmt.getText(_columnIndexOfSavedTrackSyncId)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CaptureExtractionStateEntity(
            id = _tmpId,
            postId = _tmpPostId,
            contentHashHex = _tmpContentHashHex,
            status = _tmpStatus,
            savedTrackSyncId = _tmpSavedTrackSyncId,
            updatedAtMs = _tmpUpdatedAtMs,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Joins each saved state to its post, optional parse and track to produce one provenance row per
   * track.
   */
  public override fun observeResolvedCaptureProvenance(): Flow<List<TrackCaptureProvenanceRow>> {
    // The INNER JOINs drop a state whose post or track row is missing, and the LEFT JOIN keeps
    // posts with no parse, giving a NULL authorHandle; a post with two parse rows gives two result
    // rows.
    val _sql: String = """
        SELECT t.track_id AS trackId, p.provider AS provider, p.source_url AS sourceUrl,
            parse.author_handle AS authorHandle, p.created_at_ms AS capturedAtMs
        FROM capture_extraction_states s
        INNER JOIN capture_posts p ON p.id = s.post_id
        LEFT JOIN capture_post_parses parse ON parse.post_id = p.id
        INNER JOIN tracks t ON t.sync_id = s.saved_track_sync_id
        WHERE s.status = 'saved'
        AND s.saved_track_sync_id IS NOT NULL
        """
    // All four tables in the join are listed so that a change to any of them, such as a new parse
    // row, emits an updated list.
    return createFlow(db, false, arrayOf("capture_extraction_states", "capture_posts", "capture_post_parses", "tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fixed indexes 0 to 4 follow the order of the SELECT list, so reordering or inserting a
        // selected column means changing these numbers as well.
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfProvider: Int = 1
        val _columnIndexOfSourceUrl: Int = 2
        val _columnIndexOfAuthorHandle: Int = 3
        val _columnIndexOfCapturedAtMs: Int = 4
        val _result: MutableList<TrackCaptureProvenanceRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackCaptureProvenanceRow
          val _tmpTrackId: Long
          // track_id is read with getLong, so a NULL there would come back as 0 rather than null.
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpAuthorHandle: String?
          if (_stmt.isNull(_columnIndexOfAuthorHandle)) {
            _tmpAuthorHandle = null
          } else {
            _tmpAuthorHandle = _stmt.getText(_columnIndexOfAuthorHandle)
          }
          val _tmpCapturedAtMs: Long
          _tmpCapturedAtMs = _stmt.getLong(_columnIndexOfCapturedAtMs)
          _item = TrackCaptureProvenanceRow(
            trackId = _tmpTrackId,
            provider = _tmpProvider,
            sourceUrl = _tmpSourceUrl,
            authorHandle = _tmpAuthorHandle,
            capturedAtMs = _tmpCapturedAtMs,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through all states in stable id order. For example, limit 50 and offset 100 returns the
   * 101st to 150th ids, so repeated calls with offset growing by limit cover every row once, as
   * long as the table does not change between calls.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<CaptureExtractionStateEntity> {
    val _sql: String = """
        SELECT * FROM capture_extraction_states
        ORDER BY id ASC
        LIMIT ? OFFSET ?
        """
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // LIMIT takes parameter 1 and OFFSET parameter 2, matching their order in the SQL text.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSavedTrackSyncId: Int = getColumnIndexOrThrow(_stmt, "saved_track_sync_id")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CaptureExtractionStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureExtractionStateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSavedTrackSyncId: String?
          if (_stmt.isNull(_columnIndexOfSavedTrackSyncId)) {
            _tmpSavedTrackSyncId = null
          } else {
            _tmpSavedTrackSyncId = _stmt.getText(_columnIndexOfSavedTrackSyncId)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CaptureExtractionStateEntity(
            id = _tmpId,
            postId = _tmpPostId,
            contentHashHex = _tmpContentHashHex,
            status = _tmpStatus,
            savedTrackSyncId = _tmpSavedTrackSyncId,
            updatedAtMs = _tmpUpdatedAtMs,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches states by SQLite rowid rather than by the id column; the rows come back in SQLite's
   * own order, not in the order of rowIds.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<CaptureExtractionStateEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM capture_extraction_states WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    // Writes one placeholder per list element, so three rowIds give "IN (?,?,?)"; the SQL text
    // therefore changes with the list size and is built for each call.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order to parameters 1, 2, 3 and so on, matching the placeholders
        // just added.
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSavedTrackSyncId: Int = getColumnIndexOrThrow(_stmt, "saved_track_sync_id")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CaptureExtractionStateEntity> = mutableListOf()
        while (_stmt.step()) {
          // Named _item_1 because _item is already the loop variable of the bind loop above.
          val _item_1: CaptureExtractionStateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSavedTrackSyncId: String?
          if (_stmt.isNull(_columnIndexOfSavedTrackSyncId)) {
            _tmpSavedTrackSyncId = null
          } else {
            _tmpSavedTrackSyncId = _stmt.getText(_columnIndexOfSavedTrackSyncId)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item_1 = CaptureExtractionStateEntity(
            id = _tmpId,
            postId = _tmpPostId,
            contentHashHex = _tmpContentHashHex,
            status = _tmpStatus,
            savedTrackSyncId = _tmpSavedTrackSyncId,
            updatedAtMs = _tmpUpdatedAtMs,
          )
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Total row count of the table as a Long.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM capture_extraction_states"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) always yields one row, so the 0L branch only covers a step() that returns
        // false.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every state row tied to the post; a postId with no rows changes nothing and raises no
   * error.
   */
  public override suspend fun deleteByPostId(postId: String): Unit {
    val _sql: String = "DELETE FROM capture_extraction_states WHERE post_id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        // A single step() runs the DELETE to completion, and no result rows are read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most the rows whose id equals the argument, inside a write transaction like upsert.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM capture_extraction_states WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty, so this DAO needs no type converters for its columns or return types.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
