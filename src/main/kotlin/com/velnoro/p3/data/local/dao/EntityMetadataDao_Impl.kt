/*
 * Reads and writes key/value metadata rows in entity_metadata. A row is addressed by entity type,
 * entity id, source and an optional source_id, and the methods differ in how a null source_id
 * matches. Every method runs on one connection through performSuspending: writes pass read-only
 * false and transaction true, and reads pass the reverse. A single Converters instance turns the
 * enum arguments into stored text before binding. Two insert adapters share the same binding and
 * differ only in how a clashing row is handled.
 */
package com.velnoro.p3.data.local.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.reflect.KClass

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class EntityMetadataDao_Impl(
  __db: RoomDatabase,
) : EntityMetadataDao {
  /**
   * Set once in init from the constructor argument, and every method runs its statements through
   * it.
   */
  internal val __db: RoomDatabase

  /**
   * One instance serves every method, mapping MetadataEntityType and SourceTypeEntity values to
   * the text stored in entity_type and source.
   */
  internal val __converters: Converters = Converters()

  /**
   * Backs insert and insertAll. OR REPLACE deletes any row that clashes on id or on a unique
   * index, such as the natural-key index on entity_type, entity_id, source, source_id and
   * meta_key, and then inserts the new row.
   */
  private val __insertAdapterOfEntityMetadata: EntityInsertAdapter<EntityMetadata> = object : EntityInsertAdapter<EntityMetadata>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh id, while any other id is
    // stored as given. Example: id 0 gets the next free id, and id 12 targets row 12.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `entity_metadata` (`id`,`entity_id`,`entity_type`,`source`,`source_id`,`meta_key`,`meta_value`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: EntityMetadata) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.entityId)
      statement.bindText(3, __converters.fromMetadataEntityTypeToString(entity.entityType))
      statement.bindText(4, __converters.fromSourceEnumToString(entity.source))
      // A null sourceId is stored as SQL NULL. Such rows never clash under the unique natural-key
      // index, because SQLite treats NULLs as distinct.
      if (entity.sourceId == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, entity.sourceId)
      }
      statement.bindText(6, entity.metaKey)
      statement.bindText(7, entity.metaValue)
    }
  }

  /**
   * Backs insertIfAbsent with the same binding, but on a clash the existing row is kept and the
   * new one is dropped.
   */
  private val __insertAdapterOfEntityMetadata_1: EntityInsertAdapter<EntityMetadata> = object : EntityInsertAdapter<EntityMetadata>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `entity_metadata` (`id`,`entity_id`,`entity_type`,`source`,`source_id`,`meta_key`,`meta_value`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: EntityMetadata) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.entityId)
      statement.bindText(3, __converters.fromMetadataEntityTypeToString(entity.entityType))
      statement.bindText(4, __converters.fromSourceEnumToString(entity.source))
      if (entity.sourceId == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, entity.sourceId)
      }
      statement.bindText(6, entity.metaKey)
      statement.bindText(7, entity.metaValue)
    }
  }

  init {
    this.__db = __db
  }

  /**
   * Returns the rowid SQLite reports for the insert, so a caller passing id 0 learns the assigned
   * id.
   */
  public override suspend fun insert(metadata: EntityMetadata): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfEntityMetadata.insertAndReturnId(_connection, metadata)
    _result
  }

  public override suspend fun insertIfAbsent(metadata: EntityMetadata): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfEntityMetadata_1.insertAndReturnId(_connection, metadata)
    _result
  }

  public override suspend fun updateMetadataValue(entityType: MetadataEntityType, entityIdAtSource: String, source: SourceTypeEntity, sourceId: Long?, metaKey: String, metaValue: String): Int {
    val _sql: String = """
        UPDATE entity_metadata
        SET meta_value = ?
        WHERE entity_type = ?
          AND entity_id = ?
          AND source = ?
          AND ((? IS NULL AND source_id IS NULL) OR source_id = ?)
          AND meta_key = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound in placeholder order, not parameter order, so metaValue goes first
        // for the SET clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, metaValue)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromMetadataEntityTypeToString(entityType))
        _argIndex++
        _stmt.bindText(_argIndex, entityIdAtSource)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
        _argIndex++
        if (sourceId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sourceId)
        }
        _argIndex++
        if (sourceId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sourceId)
        }
        _argIndex++
        _stmt.bindText(_argIndex, metaKey)
        _argIndex++
        _stmt.step()
        // Returns the number of rows the UPDATE changed, so 0 means no row had that key and
        // nothing was written.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Inserts every row with the OR REPLACE adapter inside one transaction, so a failure leaves none
   * of the list written.
   */
  public override suspend fun insertAll(metadata: List<EntityMetadata>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEntityMetadata.insert(_connection, metadata)
  }

  /**
   * The SQL's (? IS NULL OR source_id = ?) treats a NULL in the first slot as matching every
   * source_id. This is looser than the test in updateMetadataValue.
   */
  public override suspend fun getMetadataForEntityAtSource(entityType: MetadataEntityType, entityIdAtSource: String, source: SourceTypeEntity, sourceId: Long?): List<EntityMetadata> {
    val _sql: String = """
        SELECT * FROM entity_metadata 
        WHERE entity_id = ? 
        AND entity_type = ? 
        AND source = ?
        AND (? IS NULL OR source_id = ?)
    """
    return performSuspending(__db, true, false) { _connection ->
      QueryMetadataListBySource(_sql, entityIdAtSource, this, entityType, source, sourceId).invokeOnConnection(_connection)
    }
  }

  public override suspend fun getMetadataForEntities(entityType: MetadataEntityType, entityIdsAtSource: List<String>): List<EntityMetadata> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM entity_metadata WHERE entity_type = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND entity_id IN (")
    val _inputSizeEntityIdsAtSource80: Int = entityIdsAtSource.size
    // Writes one comma-separated ? per id. Example: three ids give IN (?,?,?), and an empty list
    // gives IN (), which matches no rows in SQLite.
    appendPlaceholders(_stringBuilder, _inputSizeEntityIdsAtSource80)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      QueryMetadataListByTypeAndIds(_sql, this, entityType, entityIdsAtSource).invokeOnConnection(_connection)
    }
  }

  public override suspend fun deleteMetadataForEntityAtSource(entityId: String, entityType: MetadataEntityType, source: SourceTypeEntity, sourceId: Long?): Unit {
    val _sql: String = """
        DELETE FROM entity_metadata 
        WHERE entity_id = ? 
        AND entity_type = ? 
        AND source = ?
        AND (? IS NULL OR source_id = ?)
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityId)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromMetadataEntityTypeToString(entityType))
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
        _argIndex++
        if (sourceId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sourceId)
        }
        _argIndex++
        if (sourceId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sourceId)
        }
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMetadataForEntityAtSourceExcept(entityId: String, entityType: MetadataEntityType, source: SourceTypeEntity, sourceId: Long?, protectedKeys: Collection<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        DELETE FROM entity_metadata
        WHERE entity_id = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
        AND entity_type = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
        AND source = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
        AND (""")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR source_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(""")
        AND meta_key NOT IN (""")
    val _inputSizeProtectedKeys226: Int = protectedKeys.size
    // Writes one placeholder per protected key, so two keys give NOT IN (?,?). An empty collection
    // gives NOT IN (), which SQLite treats as true, so every matching row is deleted.
    appendPlaceholders(_stringBuilder, _inputSizeProtectedKeys226)
    _stringBuilder.append(""")
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      ExecuteSourceLinkBulkInsert(_sql, entityId, this, entityType, source, sourceId, protectedKeys).invokeOnConnection(_connection)
    }
  }

  /**
   * sourceId is non-null and compared with =, so this method never removes a row stored with a
   * NULL source_id.
   */
  public override suspend fun deleteMetadataValueAtSource(entityId: String, entityType: MetadataEntityType, metaKey: String, source: SourceTypeEntity, sourceId: Long): Unit {
    val _sql: String = """
        DELETE FROM entity_metadata
        WHERE entity_id = ?
          AND entity_type = ?
          AND meta_key = ?
          AND source = ?
          AND source_id = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      ExecuteSourceTimestampInsert(_sql, entityId, this, entityType, metaKey, source, sourceId).invokeOnConnection(_connection)
    }
  }

  /**
   * Runs the interface's own upsertMetadataValue body inside performInTransactionSuspending, so
   * all of its reads and writes commit or roll back together.
   */
  public override suspend fun upsertMetadataValue(entityType: MetadataEntityType, entityIdAtSource: String, source: SourceTypeEntity, sourceId: Long?, metaKey: String, metaValue: String): Unit = performInTransactionSuspending(__db) {
    super@EntityMetadataDao_Impl.upsertMetadataValue(entityType, entityIdAtSource, source, sourceId, metaKey, metaValue)
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
