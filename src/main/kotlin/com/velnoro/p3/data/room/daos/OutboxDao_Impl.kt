/*
 * Implements the OutboxDao interface over Room for the sync_outbox table, all through the one
 * RoomDatabase passed in. Writes go through an upsert adapter that inserts each row and, on a
 * conflict, updates the stored row with the same id instead. Each query prepares its SQL, binds
 * arguments from index 1, maps rows into SyncOutboxEntity by column name, and closes the statement
 * in a finally block even when mapping throws. Suspending calls run through performSuspending,
 * with flags for read-only and transaction, while observeCount returns a Flow that re-runs its
 * count whenever sync_outbox changes.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SyncOutboxEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

public class OutboxDao_Impl(
  private val __db: RoomDatabase,
) : OutboxDao {
  /**
   * Room's upsert adapter runs the insert statement first and falls back to the update statement
   * below when the insert hits a uniqueness conflict, so an entity with an existing id replaces
   * that row rather than failing.
   */
  private val __upsertAdapterOfSyncOutboxEntity: EntityUpsertAdapter<SyncOutboxEntity> = EntityUpsertAdapter<SyncOutboxEntity>(object : EntityInsertAdapter<SyncOutboxEntity>() {
    // nullif turns an id of 0 into NULL before it reaches the table, so id 0 is stored as whatever
    // key SQLite assigns, while id 42 is stored as 42.
    protected override fun createQuery(): String = "INSERT INTO `sync_outbox` (`id`,`entity_type`,`entity_key`,`payload_json`,`deleted`,`updated_at_ms`,`entity_rank`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.entityType)
      statement.bindText(3, entity.entityKey)
      statement.bindText(4, entity.payloadJson)
      // Booleans are stored as 1 or 0; the readers below treat any nonzero value as true.
      val _tmp: Int = if (entity.deleted) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      statement.bindLong(6, entity.updatedAtMs)
      statement.bindLong(7, entity.entityRank.toLong())
    }
  }, object : EntityDeleteOrUpdateAdapter<SyncOutboxEntity>() {
    // Every column is rewritten, including id, and the row is matched by id, so the id is bound
    // twice.
    protected override fun createQuery(): String = "UPDATE `sync_outbox` SET `id` = ?,`entity_type` = ?,`entity_key` = ?,`payload_json` = ?,`deleted` = ?,`updated_at_ms` = ?,`entity_rank` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.entityType)
      statement.bindText(3, entity.entityKey)
      statement.bindText(4, entity.payloadJson)
      val _tmp: Int = if (entity.deleted) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      statement.bindLong(6, entity.updatedAtMs)
      statement.bindLong(7, entity.entityRank.toLong())
      // Binds the same id as position 1, so the SET clause leaves the row's key unchanged.
      statement.bindLong(8, entity.id)
    }
  })

  /**
   * The arguments false and true mean a writable connection inside a transaction.
   */
  public override suspend fun upsert(entity: SyncOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncOutboxEntity.upsert(_connection, entity)
  }

  /**
   * The whole list is upserted inside a single transaction, in list order, so a later entity with
   * the same id overwrites an earlier one.
   */
  public override suspend fun upsertAll(entities: List<SyncOutboxEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncOutboxEntity.upsert(_connection, entities)
  }

  /**
   * Returns the first row matching both type and key, or null when none does; with no ORDER BY,
   * which row wins among duplicates is left to SQLite.
   */
  public override suspend fun find(entityType: String, entityKey: String): SyncOutboxEntity? {
    val _sql: String = "SELECT * FROM sync_outbox WHERE entity_type = ? AND entity_key = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, entityType)
        _stmt.bindText(2, entityKey)
        // Columns are located by name because of SELECT *, and a missing column throws here before
        // any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfEntityRank: Int = getColumnIndexOrThrow(_stmt, "entity_rank")
        val _result: SyncOutboxEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // deleted comes back as a long; 0 maps to false and any other value to true.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEntityRank: Int
          // entity_rank is read as a long and narrowed to Int, mirroring the widening in the
          // adapters.
          _tmpEntityRank = _stmt.getLong(_columnIndexOfEntityRank).toInt()
          _result = SyncOutboxEntity(_tmpId,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpEntityRank)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows come out lowest rank first, with ties broken by id: ranks and ids (2,5), (1,9), (1,3)
   * give ids 3, 9, 5. The limit is a bound parameter, so 0 yields an empty list, and in SQLite a
   * negative limit returns every row.
   */
  public override suspend fun nextBatch(limit: Int): List<SyncOutboxEntity> {
    val _sql: String = "SELECT * FROM sync_outbox ORDER BY entity_rank ASC, id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfEntityRank: Int = getColumnIndexOrThrow(_stmt, "entity_rank")
        val _result: MutableList<SyncOutboxEntity> = mutableListOf()
        // No matching rows leaves the list empty rather than producing null.
        while (_stmt.step()) {
          val _item: SyncOutboxEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEntityRank: Int
          _tmpEntityRank = _stmt.getLong(_columnIndexOfEntityRank).toInt()
          _item = SyncOutboxEntity(_tmpId,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpEntityRank)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * createFlow watches the sync_outbox table and re-runs the count on each change to it, so
   * upserts and deletes made through this DAO produce new values.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM sync_outbox"
    return createFlow(__db, false, arrayOf("sync_outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row; the else branch only guards against step returning
        // false.
        if (_stmt.step()) {
          val _tmp: Int
          // The 64-bit count is narrowed to Int by toInt.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeCount, run on a read-only connection.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sync_outbox"
    return performSuspending(__db, true, false) { _connection ->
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
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one placeholder per key: keys ["a","b"] produce "entity_type = ? AND entity_key IN
   * (?,?)", with entityType bound at 1 and the keys at 2 and 3. Duplicate keys do not duplicate
   * rows, since IN matches each row at most once.
   */
  public override suspend fun findAll(entityType: String, keys: List<String>): List<SyncOutboxEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM sync_outbox WHERE entity_type = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND entity_key IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        // Key binding starts at 2 because index 1 already holds entityType.
        _argIndex = 2
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfEntityRank: Int = getColumnIndexOrThrow(_stmt, "entity_rank")
        val _result: MutableList<SyncOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SyncOutboxEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEntityRank: Int
          _tmpEntityRank = _stmt.getLong(_columnIndexOfEntityRank).toInt()
          _item_1 = SyncOutboxEntity(_tmpId,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpEntityRank)
          _result.add(_item_1)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Placeholders are sized to the list before the statement is prepared, and ids are bound from
   * index 1 in list order; ids with no row are ignored without error.
   */
  public override suspend fun deleteByIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM sync_outbox WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row only when id, updatedAtMs, payloadJson and deleted all still equal the passed
   * values. If an upsert has since replaced the row with updated_at_ms 200, a call passing 100
   * matches nothing and returns 0, leaving the new row in place.
   */
  public override suspend fun deleteByIdAndStamp(
    id: Long,
    updatedAtMs: Long,
    payloadJson: String,
    deleted: Boolean,
  ): Int {
    val _sql: String =
        "\n"              +
        "        DELETE FROM sync_outbox\n"              +
        "        WHERE id = ?\n"              +
        "          AND updated_at_ms = ?\n"              +
        "          AND payload_json = ?\n"              +
        "          AND deleted = ?\n"              +
        "        "
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, payloadJson)
        _argIndex = 4
        // Bound as 1 or 0 so it compares equal to the values the adapters store.
        val _tmp: Int = if (deleted) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _stmt.step()
        // Read right after step on the same connection and transaction, so the count reflects this
        // DELETE: 1 when the row was removed, 0 when any field differed.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in one statement; observers of observeCount then see 0.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM sync_outbox"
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
   * Both lists are empty, so this DAO needs no type converters for its columns or its return
   * types.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
