/*
 * Stores and reads per-entity sync metadata in the sync_meta table, where each row is addressed by
 * an entity type plus an entity key. It also holds a writer device id, a timestamp, a deleted flag
 * and optional hash and digest fields. All writes of whole rows go through one upsert adapter
 * built in the constructor, which pairs an INSERT with an UPDATE matched on entity_type and
 * entity_key. Every query prepares a statement, binds arguments by position, steps through the
 * rows and closes the statement in a finally block. Reads call performSuspending with the
 * read-only flag set and no transaction; writes clear the read-only flag and ask for a
 * transaction. Most lookups filter on deleted = 0, so rows flagged as deleted are kept but left
 * out of counts and key listings.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SyncMetaEntity

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SyncMetaDao_Impl(
  __db: RoomDatabase,
) : SyncMetaDao {
  /**
   * Database from the constructor; every method gets its connection from it through
   * performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Shared by upsert and upsertAll, so both single and batch writes use the same
   * INSERT-then-UPDATE behaviour and column bindings.
   */
  private val __upsertAdapterOfSyncMetaEntity: EntityUpsertAdapter<SyncMetaEntity>

  init {
    this.__db = __db
    // Room's upsert adapter first tries the INSERT below, and falls back to the UPDATE when the
    // insert fails on a uniqueness conflict.
    this.__upsertAdapterOfSyncMetaEntity = EntityUpsertAdapter<SyncMetaEntity>(object : EntityInsertAdapter<SyncMetaEntity>() {
      // The column order here fixes the bind indices 1 to 10 used in bind; reordering one without
      // the other would write values into the wrong columns.
      protected override fun createQuery(): String = "INSERT INTO `sync_meta` (`entity_type`,`entity_key`,`updated_at_ms`,`writer_device_id`,`deleted`,`payload_hash`,`digest_scope`,`digest_bucket`,`digest_h1`,`digest_h2`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncMetaEntity) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.entityKey)
        statement.bindLong(3, entity.updatedAtMs)
        statement.bindText(4, entity.writerDeviceId)
        // The deleted flag is stored as an integer 1 or 0; the readers below turn any non-zero
        // value back into true.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // Each nullable property binds SQL NULL when it is null, so a later read can tell an
        // absent hash or digest from a stored value.
        val _tmpPayloadHash: String? = entity.payloadHash
        if (_tmpPayloadHash == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPayloadHash)
        }
        val _tmpDigestScope: String? = entity.digestScope
        if (_tmpDigestScope == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDigestScope)
        }
        val _tmpDigestBucket: Int? = entity.digestBucket
        if (_tmpDigestBucket == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDigestBucket.toLong())
        }
        val _tmpDigestH1: Long? = entity.digestH1
        if (_tmpDigestH1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDigestH1)
        }
        val _tmpDigestH2: Long? = entity.digestH2
        if (_tmpDigestH2 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDigestH2)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<SyncMetaEntity>() {
      // Parameters 1 to 10 overwrite every column, and parameters 11 and 12 select the row to
      // overwrite.
      protected override fun createQuery(): String = "UPDATE `sync_meta` SET `entity_type` = ?,`entity_key` = ?,`updated_at_ms` = ?,`writer_device_id` = ?,`deleted` = ?,`payload_hash` = ?,`digest_scope` = ?,`digest_bucket` = ?,`digest_h1` = ?,`digest_h2` = ? WHERE `entity_type` = ? AND `entity_key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncMetaEntity) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.entityKey)
        statement.bindLong(3, entity.updatedAtMs)
        statement.bindText(4, entity.writerDeviceId)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpPayloadHash: String? = entity.payloadHash
        if (_tmpPayloadHash == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPayloadHash)
        }
        val _tmpDigestScope: String? = entity.digestScope
        if (_tmpDigestScope == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDigestScope)
        }
        val _tmpDigestBucket: Int? = entity.digestBucket
        if (_tmpDigestBucket == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDigestBucket.toLong())
        }
        val _tmpDigestH1: Long? = entity.digestH1
        if (_tmpDigestH1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDigestH1)
        }
        val _tmpDigestH2: Long? = entity.digestH2
        if (_tmpDigestH2 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDigestH2)
        }
        // The WHERE key comes from the same entity, so the key columns are rewritten with their
        // current values and only the other eight columns actually change.
        statement.bindText(11, entity.entityType)
        statement.bindText(12, entity.entityKey)
      }
    })
  }

  /**
   * Inserts the row, or replaces every column of the existing row with the same type and key,
   * inside a write transaction.
   */
  public override suspend fun upsert(entity: SyncMetaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncMetaEntity.upsert(_connection, entity)
  }

  /**
   * Handles the whole list in the single transaction opened for this call, one entity after
   * another in list order.
   */
  public override suspend fun upsertAll(entities: List<SyncMetaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncMetaEntity.upsert(_connection, entities)
  }

  /**
   * Returns the row for the exact type and key pair, or null when none exists; rows flagged
   * deleted are returned too, since there is no deleted filter.
   */
  public override suspend fun find(entityType: String, entityKey: String): SyncMetaEntity? {
    val _sql: String = "SELECT * FROM sync_meta WHERE entity_type = ? AND entity_key = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityKey)
        // Indices are looked up by column name in the SELECT * result, so the table's column order
        // does not matter, but a missing column throws before any row is read.
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payload_hash")
        val _columnIndexOfDigestScope: Int = getColumnIndexOrThrow(_stmt, "digest_scope")
        val _columnIndexOfDigestBucket: Int = getColumnIndexOrThrow(_stmt, "digest_bucket")
        val _columnIndexOfDigestH1: Int = getColumnIndexOrThrow(_stmt, "digest_h1")
        val _columnIndexOfDigestH2: Int = getColumnIndexOrThrow(_stmt, "digest_h2")
        val _result: SyncMetaEntity?
        if (_stmt.step()) {
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Read as a long and narrowed, then compared with zero: a stored 1 gives true and a
          // stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
          // The constructor takes only the first six columns; the four digest fields are assigned
          // afterwards as mutable properties.
          _result = SyncMetaEntity(_tmpEntityType,_tmpEntityKey,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpDeleted,_tmpPayloadHash)
          if (_stmt.isNull(_columnIndexOfDigestScope)) {
            _result.digestScope = null
          } else {
            _result.digestScope = _stmt.getText(_columnIndexOfDigestScope)
          }
          if (_stmt.isNull(_columnIndexOfDigestBucket)) {
            _result.digestBucket = null
          } else {
            // The bucket column is read as a long and narrowed to Int to match the property type.
            _result.digestBucket = _stmt.getLong(_columnIndexOfDigestBucket).toInt()
          }
          if (_stmt.isNull(_columnIndexOfDigestH1)) {
            _result.digestH1 = null
          } else {
            _result.digestH1 = _stmt.getLong(_columnIndexOfDigestH1)
          }
          if (_stmt.isNull(_columnIndexOfDigestH2)) {
            _result.digestH2 = null
          } else {
            _result.digestH2 = _stmt.getLong(_columnIndexOfDigestH2)
          }
        } else {
          // No matching row leaves the result null instead of throwing.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or reading
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of the given type whose key is in keys, flagged deleted or not, in whatever
   * order SQLite yields since there is no ORDER BY.
   */
  public override suspend fun findAll(entityType: String, keys: List<String>): List<SyncMetaEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM sync_meta WHERE entity_type = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND entity_key IN (")
    val _inputSize: Int = keys.size
    // Appends one placeholder per key; with three keys the clause becomes IN (?,?,?), and with an
    // empty list the IN list is empty and SQLite matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder 1 is the entity type, so the keys take indices 2 onward; three keys are
        // bound at 2, 3 and 4.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payload_hash")
        val _columnIndexOfDigestScope: Int = getColumnIndexOrThrow(_stmt, "digest_scope")
        val _columnIndexOfDigestBucket: Int = getColumnIndexOrThrow(_stmt, "digest_bucket")
        val _columnIndexOfDigestH1: Int = getColumnIndexOrThrow(_stmt, "digest_h1")
        val _columnIndexOfDigestH2: Int = getColumnIndexOrThrow(_stmt, "digest_h2")
        val _result: MutableList<SyncMetaEntity> = mutableListOf()
        // A duplicated key in the input still yields its row only once, because IN tests
        // membership rather than producing one row per argument.
        while (_stmt.step()) {
          val _item_1: SyncMetaEntity
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpPayloadHash: String?
          if (_stmt.isNull(_columnIndexOfPayloadHash)) {
            _tmpPayloadHash = null
          } else {
            _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          }
          _item_1 = SyncMetaEntity(_tmpEntityType,_tmpEntityKey,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpDeleted,_tmpPayloadHash)
          if (_stmt.isNull(_columnIndexOfDigestScope)) {
            _item_1.digestScope = null
          } else {
            _item_1.digestScope = _stmt.getText(_columnIndexOfDigestScope)
          }
          if (_stmt.isNull(_columnIndexOfDigestBucket)) {
            _item_1.digestBucket = null
          } else {
            _item_1.digestBucket = _stmt.getLong(_columnIndexOfDigestBucket).toInt()
          }
          if (_stmt.isNull(_columnIndexOfDigestH1)) {
            _item_1.digestH1 = null
          } else {
            _item_1.digestH1 = _stmt.getLong(_columnIndexOfDigestH1)
          }
          if (_stmt.isNull(_columnIndexOfDigestH2)) {
            _item_1.digestH2 = null
          } else {
            _item_1.digestH2 = _stmt.getLong(_columnIndexOfDigestH2)
          }
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts only rows not flagged deleted for one entity type.
   */
  public override suspend fun countForEntityType(entityType: String): Long {
    val _sql: String = "SELECT COUNT(*) FROM sync_meta WHERE entity_type = ? AND deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        val _result: Long
        // COUNT(*) always returns exactly one row, so the zero fallback covers a step that finds
        // nothing.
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
   * Returns the subset of keys that have a row of this type not flagged deleted; keys that are
   * absent or flagged deleted are dropped, and the order is whatever SQLite yields.
   */
  public override suspend fun existingKeysForEntityType(entityType: String, keys: List<String>): List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The line breaks and indentation only lay out the SQL text and do not change the query.
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT entity_key FROM sync_meta")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE entity_type = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND deleted = 0")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND entity_key IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: String
          _item_1 = _stmt.getText(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The pattern goes straight into LIKE, so the caller must supply the wildcard, as in abc% for
   * keys starting with abc; any percent or underscore inside the prefix also acts as a wildcard,
   * and SQLite's LIKE ignores ASCII case by default.
   */
  public override suspend fun countForEntityTypeWithKeyPrefix(entityType: String, keyPrefixPattern: String): Long {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM sync_meta
        |        WHERE entity_type = ?
        |          AND entity_key LIKE ?
        |          AND deleted = 0
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, keyPrefixPattern)
        val _result: Long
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
   * Keyset paging over live keys in ascending order: pass the last key of one page as
   * sinceKeyExclusive to get the next. With keys a, b, c, d and limit 2, since a returns b and c,
   * then since c returns d; a page shorter than limit means no further keys.
   */
  public override suspend fun liveKeysPage(
    entityType: String,
    sinceKeyExclusive: String,
    limit: Int,
  ): List<String> {
    val _sql: String = """
        |
        |        SELECT entity_key FROM sync_meta
        |        WHERE entity_type = ?
        |          AND deleted = 0
        |          AND entity_key > ?
        |        ORDER BY entity_key ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, sinceKeyExclusive)
        _argIndex = 3
        // The limit is bound as an integer; SQLite treats a negative LIMIT as no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists live keys matching the same caller-supplied LIKE pattern as
   * countForEntityTypeWithKeyPrefix, sorted ascending, with no paging.
   */
  public override suspend fun liveKeysWithPrefix(entityType: String, keyPrefixPattern: String): List<String> {
    val _sql: String = """
        |
        |        SELECT entity_key FROM sync_meta
        |        WHERE entity_type = ?
        |          AND deleted = 0
        |          AND entity_key LIKE ?
        |        ORDER BY entity_key ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, keyPrefixPattern)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds live metadata rows of type track whose key matches no sync_id in the tracks table,
   * sorted by key.
   */
  public override suspend fun liveTrackKeysWithoutRow(): List<String> {
    val _sql: String = """
        |
        |        SELECT m.entity_key FROM sync_meta m
        |        WHERE m.entity_type = 'track'
        |          AND m.deleted = 0
        |          AND NOT EXISTS (SELECT 1 FROM tracks t WHERE t.sync_id = m.entity_key)
        |        ORDER BY m.entity_key ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows not flagged deleted across all entity types.
   */
  public override suspend fun countLive(): Long {
    val _sql: String = "SELECT COUNT(*) FROM sync_meta WHERE deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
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
   * Removes the row outright rather than setting the deleted flag; a type and key with no row
   * simply changes nothing.
   */
  public override suspend fun delete(entityType: String, entityKey: String) {
    val _sql: String = "DELETE FROM sync_meta WHERE entity_type = ? AND entity_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityKey)
        // One step runs the DELETE; it returns no rows, so the step result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of every type, including those flagged deleted, inside a write transaction.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM sync_meta"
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
   * Both lists are empty, meaning this DAO needs no column type converters and no return-type
   * converters.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
