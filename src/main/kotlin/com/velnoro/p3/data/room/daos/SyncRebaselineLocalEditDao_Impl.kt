/*
 * Stores and reads local edits in the sync_rebaseline_local_edits table, addressed by an entity
 * type and entity key pair. Writes go through a prebuilt insert adapter that replaces conflicting
 * rows, so calling upsert again for the same key overwrites the row. Reads, counts and deletes
 * prepare raw SQL on the connection that performSuspending hands them. Each method opens its own
 * statement and closes it before returning, and no state is shared apart from the database and the
 * adapter.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SyncRebaselineLocalEditEntity
import kotlin.reflect.KClass

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName"])
public class SyncRebaselineLocalEditDao_Impl(
  __db: RoomDatabase,
) : SyncRebaselineLocalEditDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call. Because of INSERT OR REPLACE, a row that
   * hits a unique or primary key conflict is replaced instead of failing.
   */
  private val __insertAdapterOfSyncRebaselineLocalEditEntity:
      EntityInsertAdapter<SyncRebaselineLocalEditEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfSyncRebaselineLocalEditEntity = object :
        EntityInsertAdapter<SyncRebaselineLocalEditEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_rebaseline_local_edits` (`entity_type`,`entity_key`,`payload_json`,`updated_at_ms`,`writer_device_id`) VALUES (?,?,?,?,?)"

      // Bind indexes must follow the column order in createQuery: 1 is entity_type and 5 is
      // writer_device_id. Reordering only one side would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: SyncRebaselineLocalEditEntity) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.entityKey)
        statement.bindText(3, entity.payloadJson)
        statement.bindLong(4, entity.updatedAtMs)
        statement.bindText(5, entity.writerDeviceId)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction, so a replaced row never shows up
   * half-written.
   */
  public override suspend fun upsert(entity: SyncRebaselineLocalEditEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncRebaselineLocalEditEntity.insert(_connection, entity)
  }

  /**
   * Returns at most one row: the first match under LIMIT 1, or null when no row has this type and
   * key.
   */
  public override suspend fun find(entityType: String, entityKey: String): SyncRebaselineLocalEditEntity? {
    val _sql: String =
        "SELECT * FROM sync_rebaseline_local_edits WHERE entity_type = ? AND entity_key = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityKey)
        // Columns are looked up by name because SELECT * gives no fixed order, and the lookup
        // throws if the table lacks one of them.
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _result: SyncRebaselineLocalEditEntity?
        if (_stmt.step()) {
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          _result = SyncRebaselineLocalEditEntity(_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpUpdatedAtMs,_tmpWriterDeviceId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM sync_rebaseline_local_edits"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) always yields one row, so an empty table returns 0 from the query itself. The
        // 0L branch only covers a step that returns false.
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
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
   * Matching nothing is not an error: the statement just affects zero rows.
   */
  public override suspend fun delete(entityType: String, entityKey: String) {
    val _sql: String =
        "DELETE FROM sync_rebaseline_local_edits WHERE entity_type = ? AND entity_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in the table regardless of type or key.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM sync_rebaseline_local_edits"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column maps straight to text or long and needs no type
   * converter.
   */
  public companion object {
    public val requiredColumnConverters: List<KClass<*>>
      get() = emptyList()

    public val requiredDaoReturnTypeConverters: List<KClass<*>>
      get() = emptyList()
  }
}
