/*
 * Stores and reads rows of the live_sync_journal table through a RoomDatabase, converting each row
 * to and from LiveSyncJournalEntity. Inserts go through one insert adapter built in init. Updates
 * and deletes each prepare a single statement on a write connection inside a transaction. Reads
 * run on a read-only connection, except observeRecent, which returns a Flow that createFlow
 * re-runs whenever live_sync_journal changes. Every query follows the same steps: prepare the
 * statement, bind 1-based arguments, resolve column indexes by name, step through the rows, then
 * close the statement in a finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.LiveSyncJournalEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ConvertSecondaryConstructorToPrimary", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "MayBeConstant", "RedundantVisibilityModifier", "RemoveEmptyClassBody", "RemoveRedundantQualifierName", "SpellCheckingInspection", "UNCHECKED_CAST", "UnusedPrivateMember")
public class LiveSyncJournalDao_Impl(
  __db: RoomDatabase,
) : LiveSyncJournalDao {
  /**
   * The database every method hands to performSuspending or createFlow, which supply the
   * connection each block runs on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call. It holds the INSERT SQL and binds an
   * entity's fifteen fields by position, so column order and bind order must stay in step.
   */
  private val __insertAdapterOfLiveSyncJournalEntity: EntityInsertAdapter<LiveSyncJournalEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLiveSyncJournalEntity = object : EntityInsertAdapter<LiveSyncJournalEntity>() {
      // nullif(?, 0) stores an entity id of 0 as NULL, leaving the database to fill the key, while
      // an id of 42 is inserted as 42. OR ABORT makes a clash with an existing id fail the insert
      // instead of replacing the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `live_sync_journal` (`id`,`source_id`,`source_type`,`tag_id_at_source`,`list_name`,`list_kind`,`write_kind`,`run_kind`,`before_json`,`previous_name`,`added_count`,`removed_count`,`moved_count`,`created_at_ms`,`reverted_at_ms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions follow the column list in the SQL above. Only positions 9, 10 and 15 are
      // nullable and can receive bindNull; every other field is bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: LiveSyncJournalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sourceId)
        statement.bindText(3, entity.sourceType)
        statement.bindText(4, entity.tagIdAtSource)
        statement.bindText(5, entity.listName)
        statement.bindText(6, entity.listKind)
        statement.bindText(7, entity.writeKind)
        statement.bindText(8, entity.runKind)
        // The nullable field is copied to a local so that the null check and the bind use the same
        // value.
        val _tmpBeforeJson: String? = entity.beforeJson
        if (_tmpBeforeJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBeforeJson)
        }
        val _tmpPreviousName: String? = entity.previousName
        if (_tmpPreviousName == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPreviousName)
        }
        // The Int counts are widened to Long because integer parameters are bound as 64-bit
        // values.
        statement.bindLong(11, entity.addedCount.toLong())
        statement.bindLong(12, entity.removedCount.toLong())
        statement.bindLong(13, entity.movedCount.toLong())
        statement.bindLong(14, entity.createdAtMs)
        val _tmpRevertedAtMs: Long? = entity.revertedAtMs
        if (_tmpRevertedAtMs == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpRevertedAtMs)
        }
      }
    }
  }

  /**
   * The flags request a write connection inside a transaction. The result is the row id that
   * insertAndReturnId reports for the new row.
   */
  public override suspend fun insert(entity: LiveSyncJournalEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLiveSyncJournalEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Reads at most one row, on a read-only connection outside a transaction, and returns null when
   * no row has this id.
   */
  public override suspend fun `get`(id: Long): LiveSyncJournalEntity? {
    val _sql: String = "SELECT * FROM live_sync_journal WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Indexes come from the SELECT * result by name, so a change in column order does not
        // break the mapping. A renamed or dropped column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "list_name")
        val _columnIndexOfListKind: Int = getColumnIndexOrThrow(_stmt, "list_kind")
        val _columnIndexOfWriteKind: Int = getColumnIndexOrThrow(_stmt, "write_kind")
        val _columnIndexOfRunKind: Int = getColumnIndexOrThrow(_stmt, "run_kind")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "before_json")
        val _columnIndexOfPreviousName: Int = getColumnIndexOrThrow(_stmt, "previous_name")
        val _columnIndexOfAddedCount: Int = getColumnIndexOrThrow(_stmt, "added_count")
        val _columnIndexOfRemovedCount: Int = getColumnIndexOrThrow(_stmt, "removed_count")
        val _columnIndexOfMovedCount: Int = getColumnIndexOrThrow(_stmt, "moved_count")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfRevertedAtMs: Int = getColumnIndexOrThrow(_stmt, "reverted_at_ms")
        val _result: LiveSyncJournalEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpSourceType: String
          // Non-null text columns are read without an isNull check, relying on these columns never
          // holding NULL.
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpListName: String
          _tmpListName = _stmt.getText(_columnIndexOfListName)
          val _tmpListKind: String
          _tmpListKind = _stmt.getText(_columnIndexOfListKind)
          val _tmpWriteKind: String
          _tmpWriteKind = _stmt.getText(_columnIndexOfWriteKind)
          val _tmpRunKind: String
          _tmpRunKind = _stmt.getText(_columnIndexOfRunKind)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpPreviousName: String?
          if (_stmt.isNull(_columnIndexOfPreviousName)) {
            _tmpPreviousName = null
          } else {
            _tmpPreviousName = _stmt.getText(_columnIndexOfPreviousName)
          }
          val _tmpAddedCount: Int
          // The stored 64-bit value is narrowed with toInt, which keeps only the low 32 bits if
          // the value lies outside Int range.
          _tmpAddedCount = _stmt.getLong(_columnIndexOfAddedCount).toInt()
          val _tmpRemovedCount: Int
          _tmpRemovedCount = _stmt.getLong(_columnIndexOfRemovedCount).toInt()
          val _tmpMovedCount: Int
          _tmpMovedCount = _stmt.getLong(_columnIndexOfMovedCount).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRevertedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfRevertedAtMs)) {
            _tmpRevertedAtMs = null
          } else {
            _tmpRevertedAtMs = _stmt.getLong(_columnIndexOfRevertedAtMs)
          }
          // The constructor arguments are positional and must follow the entity's declared
          // parameter order.
          _result = LiveSyncJournalEntity(_tmpId,_tmpSourceId,_tmpSourceType,_tmpTagIdAtSource,_tmpListName,_tmpListKind,_tmpWriteKind,_tmpRunKind,_tmpBeforeJson,_tmpPreviousName,_tmpAddedCount,_tmpRemovedCount,_tmpMovedCount,_tmpCreatedAtMs,_tmpRevertedAtMs)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement whether the mapping returns or throws.
        _stmt.close()
      }
    }
  }

  /**
   * Nothing runs until the Flow is collected. createFlow then runs the query, and runs it again
   * each time live_sync_journal is invalidated, emitting a fresh list each time.
   */
  public override fun observeRecent(limit: Int): Flow<List<LiveSyncJournalEntity>> {
    // Newest rows come first, and id DESC orders rows created in the same millisecond. With limit
    // 20 at most 20 rows return, and SQLite treats a negative LIMIT as no limit.
    val _sql: String = "SELECT * FROM live_sync_journal ORDER BY created_at_ms DESC, id DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("live_sync_journal")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "list_name")
        val _columnIndexOfListKind: Int = getColumnIndexOrThrow(_stmt, "list_kind")
        val _columnIndexOfWriteKind: Int = getColumnIndexOrThrow(_stmt, "write_kind")
        val _columnIndexOfRunKind: Int = getColumnIndexOrThrow(_stmt, "run_kind")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "before_json")
        val _columnIndexOfPreviousName: Int = getColumnIndexOrThrow(_stmt, "previous_name")
        val _columnIndexOfAddedCount: Int = getColumnIndexOrThrow(_stmt, "added_count")
        val _columnIndexOfRemovedCount: Int = getColumnIndexOrThrow(_stmt, "removed_count")
        val _columnIndexOfMovedCount: Int = getColumnIndexOrThrow(_stmt, "moved_count")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfRevertedAtMs: Int = getColumnIndexOrThrow(_stmt, "reverted_at_ms")
        // An empty table or a limit of 0 gives an empty list, never null.
        val _result: MutableList<LiveSyncJournalEntity> = mutableListOf()
        // Rows arrive in ORDER BY order and are appended as read, so the list keeps that order.
        while (_stmt.step()) {
          val _item: LiveSyncJournalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpListName: String
          _tmpListName = _stmt.getText(_columnIndexOfListName)
          val _tmpListKind: String
          _tmpListKind = _stmt.getText(_columnIndexOfListKind)
          val _tmpWriteKind: String
          _tmpWriteKind = _stmt.getText(_columnIndexOfWriteKind)
          val _tmpRunKind: String
          _tmpRunKind = _stmt.getText(_columnIndexOfRunKind)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpPreviousName: String?
          if (_stmt.isNull(_columnIndexOfPreviousName)) {
            _tmpPreviousName = null
          } else {
            _tmpPreviousName = _stmt.getText(_columnIndexOfPreviousName)
          }
          val _tmpAddedCount: Int
          _tmpAddedCount = _stmt.getLong(_columnIndexOfAddedCount).toInt()
          val _tmpRemovedCount: Int
          _tmpRemovedCount = _stmt.getLong(_columnIndexOfRemovedCount).toInt()
          val _tmpMovedCount: Int
          _tmpMovedCount = _stmt.getLong(_columnIndexOfMovedCount).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRevertedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfRevertedAtMs)) {
            _tmpRevertedAtMs = null
          } else {
            _tmpRevertedAtMs = _stmt.getLong(_columnIndexOfRevertedAtMs)
          }
          _item = LiveSyncJournalEntity(_tmpId,_tmpSourceId,_tmpSourceType,_tmpTagIdAtSource,_tmpListName,_tmpListKind,_tmpWriteKind,_tmpRunKind,_tmpBeforeJson,_tmpPreviousName,_tmpAddedCount,_tmpRemovedCount,_tmpMovedCount,_tmpCreatedAtMs,_tmpRevertedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows created at or after sinceMs that have no reverted_at_ms, oldest first, with id
   * breaking ties. With sinceMs 1000, a row created at 1000 is included and one created at 999 is
   * not. A row that markReverted has stamped drops out of these results.
   */
  public override suspend fun unrevertedSince(sinceMs: Long): List<LiveSyncJournalEntity> {
    val _sql: String = "SELECT * FROM live_sync_journal WHERE created_at_ms >= ? AND reverted_at_ms IS NULL ORDER BY created_at_ms ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceMs)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfListName: Int = getColumnIndexOrThrow(_stmt, "list_name")
        val _columnIndexOfListKind: Int = getColumnIndexOrThrow(_stmt, "list_kind")
        val _columnIndexOfWriteKind: Int = getColumnIndexOrThrow(_stmt, "write_kind")
        val _columnIndexOfRunKind: Int = getColumnIndexOrThrow(_stmt, "run_kind")
        val _columnIndexOfBeforeJson: Int = getColumnIndexOrThrow(_stmt, "before_json")
        val _columnIndexOfPreviousName: Int = getColumnIndexOrThrow(_stmt, "previous_name")
        val _columnIndexOfAddedCount: Int = getColumnIndexOrThrow(_stmt, "added_count")
        val _columnIndexOfRemovedCount: Int = getColumnIndexOrThrow(_stmt, "removed_count")
        val _columnIndexOfMovedCount: Int = getColumnIndexOrThrow(_stmt, "moved_count")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfRevertedAtMs: Int = getColumnIndexOrThrow(_stmt, "reverted_at_ms")
        val _result: MutableList<LiveSyncJournalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LiveSyncJournalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpListName: String
          _tmpListName = _stmt.getText(_columnIndexOfListName)
          val _tmpListKind: String
          _tmpListKind = _stmt.getText(_columnIndexOfListKind)
          val _tmpWriteKind: String
          _tmpWriteKind = _stmt.getText(_columnIndexOfWriteKind)
          val _tmpRunKind: String
          _tmpRunKind = _stmt.getText(_columnIndexOfRunKind)
          val _tmpBeforeJson: String?
          if (_stmt.isNull(_columnIndexOfBeforeJson)) {
            _tmpBeforeJson = null
          } else {
            _tmpBeforeJson = _stmt.getText(_columnIndexOfBeforeJson)
          }
          val _tmpPreviousName: String?
          if (_stmt.isNull(_columnIndexOfPreviousName)) {
            _tmpPreviousName = null
          } else {
            _tmpPreviousName = _stmt.getText(_columnIndexOfPreviousName)
          }
          val _tmpAddedCount: Int
          _tmpAddedCount = _stmt.getLong(_columnIndexOfAddedCount).toInt()
          val _tmpRemovedCount: Int
          _tmpRemovedCount = _stmt.getLong(_columnIndexOfRemovedCount).toInt()
          val _tmpMovedCount: Int
          _tmpMovedCount = _stmt.getLong(_columnIndexOfMovedCount).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRevertedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfRevertedAtMs)) {
            _tmpRevertedAtMs = null
          } else {
            _tmpRevertedAtMs = _stmt.getLong(_columnIndexOfRevertedAtMs)
          }
          _item = LiveSyncJournalEntity(_tmpId,_tmpSourceId,_tmpSourceType,_tmpTagIdAtSource,_tmpListName,_tmpListKind,_tmpWriteKind,_tmpRunKind,_tmpBeforeJson,_tmpPreviousName,_tmpAddedCount,_tmpRemovedCount,_tmpMovedCount,_tmpCreatedAtMs,_tmpRevertedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites tag_id_at_source for one row inside a write transaction. An id with no matching row
   * changes nothing and raises no error.
   */
  public override suspend fun updateTagId(id: Long, tagIdAtSource: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE live_sync_journal SET tag_id_at_source = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Arguments bind in SQL order: the new tag at position 1, then the id for the WHERE clause
      // at position 2.
      _stmt.bindText(_argIndex, tagIdAtSource)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // One step executes the update; an UPDATE returns no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stamping reverted_at_ms removes the row from unrevertedSince results. Calling this again for
   * the same id overwrites the earlier time.
   */
  public override suspend fun markReverted(id: Long, revertedAtMs: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE live_sync_journal SET reverted_at_ms = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, revertedAtMs)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one row by id; an id with no matching row changes nothing.
   */
  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM live_sync_journal WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The comparison is strict: with beforeMs 5000, a row created at 4999 is removed and one created
   * at 5000 is kept.
   */
  public override suspend fun deleteOlderThan(beforeMs: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM live_sync_journal WHERE created_at_ms < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, beforeMs)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps only the newest keep rows for one source_id and tag_id_at_source pair and deletes the
   * rest of that pair; rows of other pairs are untouched. Ranking uses created_at_ms and then id,
   * both descending, the same order as observeRecent. With five rows for the pair, keep 3 deletes
   * the two oldest and keep 0 deletes all five.
   */
  public override suspend fun trimList(
    sourceId: Long,
    tagIdAtSource: String,
    keep: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM live_sync_journal WHERE source_id = ? AND tag_id_at_source = ? AND id NOT IN (SELECT id FROM live_sync_journal WHERE source_id = ? AND tag_id_at_source = ? ORDER BY created_at_ms DESC, id DESC LIMIT ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The pair is bound twice, once for the outer DELETE and once for the subquery. Positions
      // 1-2 and 3-4 must therefore carry the same values, and keep goes last at position 5.
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 2
      _stmt.bindText(_argIndex, tagIdAtSource)
      _argIndex = 3
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 4
      _stmt.bindText(_argIndex, tagIdAtSource)
      _argIndex = 5
      _stmt.bindLong(_argIndex, keep.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both lists are empty, so this DAO declares no type converters for its columns or return types.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
