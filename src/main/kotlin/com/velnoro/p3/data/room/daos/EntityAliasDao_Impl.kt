/*
 * Implements the alias DAO on top of Room. Each method runs its SQL through performSuspending on a
 * database connection: writes run inside a transaction, and the lookup runs read-only. Upserts use
 * an insert adapter built once in init. find and clear prepare a new statement on every call and
 * close it in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class EntityAliasDao_Impl(
  __db: RoomDatabase,
) : EntityAliasDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfEntityAliasEntity: EntityInsertAdapter<EntityAliasEntity>
  init {
    this.__db = __db
    // The bind order must match the column list in createQuery: old id at position 1, new id at 2,
    // and the timestamp at 3.
    this.__insertAdapterOfEntityAliasEntity = object : EntityInsertAdapter<EntityAliasEntity>() {
      // INSERT OR REPLACE makes a row that conflicts on a unique key replace the existing row
      // instead of raising an error.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `entity_aliases` (`old_sync_id`,`new_sync_id`,`updated_at_ms`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EntityAliasEntity) {
        statement.bindText(1, entity.oldSyncId)
        statement.bindText(2, entity.newSyncId)
        statement.bindLong(3, entity.updatedAtMs)
      }
    }
  }

  public override suspend fun upsert(entity: EntityAliasEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfEntityAliasEntity.insert(_connection, entity)
    }
  }

  public override suspend fun find(oldSyncId: String): EntityAliasEntity? {
    val _sql: String = "SELECT * FROM entity_aliases WHERE old_sync_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, oldSyncId)
        // Column positions are looked up by name once, before stepping; a missing column throws
        // instead of reading the wrong data.
        val _columnIndexOfOldSyncId: Int = getColumnIndexOrThrow(_stmt, "old_sync_id")
        val _columnIndexOfNewSyncId: Int = getColumnIndexOrThrow(_stmt, "new_sync_id")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: EntityAliasEntity?
        if (_stmt.step()) {
          val _tmpOldSyncId: String
          _tmpOldSyncId = _stmt.getText(_columnIndexOfOldSyncId)
          val _tmpNewSyncId: String
          _tmpNewSyncId = _stmt.getText(_columnIndexOfNewSyncId)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = EntityAliasEntity(_tmpOldSyncId,_tmpNewSyncId,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM entity_aliases"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the delete, which yields no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Both lists are empty because this DAO declares no type converters.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
