/*
 * Reads and writes rows of the sync_dead_letter table through a Room database, keyed in lookups
 * and deletes by entity type plus entity key. Every method runs its SQL through performSuspending,
 * which supplies a connection: writes ask for a transaction, and reads are read-only without one.
 * Each read prepares a statement, binds arguments by position starting at 1, finds column indexes
 * by name, steps through the rows and builds SyncDeadLetterEntity objects. A finally block then
 * closes the statement. The only state shared across calls is the database handle and the insert
 * adapter built once in init.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SyncDeadLetterEntity
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SyncDeadLetterDao_Impl(
  __db: RoomDatabase,
) : SyncDeadLetterDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; it holds the INSERT text and the mapping
   * from entity fields to its five placeholders.
   */
  private val __insertAdapterOfSyncDeadLetterEntity: EntityInsertAdapter<SyncDeadLetterEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfSyncDeadLetterEntity = object : EntityInsertAdapter<SyncDeadLetterEntity>() {
      // OR REPLACE makes a row that clashes on a unique or primary key replace the old row instead
      // of failing, which is what gives upsert its meaning. The column order here must match the
      // bind indexes 1 to 5 below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_dead_letter` (`entity_type`,`entity_key`,`payload_hash`,`reason`,`failed_at_ms`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncDeadLetterEntity) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.entityKey)
        val _tmpPayloadHash: String? = entity.payloadHash
        // payloadHash is the only nullable field, so a null is bound as SQL NULL rather than as
        // text.
        if (_tmpPayloadHash == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPayloadHash)
        }
        statement.bindText(4, entity.reason)
        statement.bindLong(5, entity.failedAtMs)
      }
    }
  }

  /**
   * Runs inside a write transaction, so SQLite's replace step, which deletes the clashing row and
   * inserts the new one, is applied as one unit.
   */
  public override suspend fun upsert(entity: SyncDeadLetterEntity): Unit = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
    __insertAdapterOfSyncDeadLetterEntity.insert(_connection, entity)
  }

  public override suspend fun find(entityType: String, entityKey: String): SyncDeadLetterEntity? {
    // LIMIT 1 means at most one row comes back, so a single step() is enough; when nothing
    // matches, the result is null.
    val _sql: String = "SELECT * FROM sync_dead_letter WHERE entity_type = ? AND entity_key = ? LIMIT 1"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityKey)
        // SELECT * gives no fixed column order, so indexes are looked up by name; a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payload_hash")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFailedAtMs: Int = getColumnIndexOrThrow(_stmt, "failed_at_ms")
        val _result: SyncDeadLetterEntity?
        if (_stmt.step()) {
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFailedAtMs: Long
          _tmpFailedAtMs = _stmt.getLong(_columnIndexOfFailedAtMs)
          _result = SyncDeadLetterEntity(
            entityType = _tmpEntityType,
            entityKey = _tmpEntityKey,
            payloadHash = _tmpPayloadHash,
            reason = _tmpReason,
            failedAtMs = _tmpFailedAtMs,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when binding, stepping or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * The IN list is built per call because its length follows keys. For example, three keys give
   * "IN (?,?,?)", with entityType bound at index 1 and the keys at 2, 3 and 4.
   */
  public override suspend fun findAll(entityType: String, keys: List<String>): List<SyncDeadLetterEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM sync_dead_letter WHERE entity_type = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND entity_key IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        // Index 1 is already taken by entityType, so the keys fill indexes 2 onward in list order;
        // each key gets its own placeholder, duplicates included.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payload_hash")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFailedAtMs: Int = getColumnIndexOrThrow(_stmt, "failed_at_ms")
        val _result: MutableList<SyncDeadLetterEntity> = mutableListOf<SyncDeadLetterEntity>()
        // Rows are added in whatever order SQLite returns them, since the query has no ORDER BY;
        // with no match the list stays empty.
        while (_stmt.step()) {
          val _item_1: SyncDeadLetterEntity
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFailedAtMs: Long
          _tmpFailedAtMs = _stmt.getLong(_columnIndexOfFailedAtMs)
          _item_1 = SyncDeadLetterEntity(
            entityType = _tmpEntityType,
            entityKey = _tmpEntityKey,
            payloadHash = _tmpPayloadHash,
            reason = _tmpReason,
            failedAtMs = _tmpFailedAtMs,
          )
          _result.add(_item_1)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM sync_dead_letter"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) returns one row, so the 0L branch only covers a step that yields no row.
        if (_stmt.step()) {
          val _tmp: Long
          // Index 0 is used because the result has a single column.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(entityType: String, entityKey: String): Unit {
    val _sql: String = "DELETE FROM sync_dead_letter WHERE entity_type = ? AND entity_key = ?"
    return performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityKey)
        // A single step() runs the DELETE; when no row matches, nothing is removed and no error is
        // raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM sync_dead_letter"
    return performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Removes every row of the table in one statement, inside the transaction opened above.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Both lists are empty, so no extra type converter classes are listed for this DAO's columns
     * or return types.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
