/*
 * Stores and reads per-item visibility overrides in the visibility_overrides table through Room.
 * Each row is identified by entity kind, source type, source id and the entity's id at that
 * source. Writes go through one upsert adapter, which tries an INSERT and falls back to an UPDATE
 * matched on those four columns, plus two DELETE statements. Reads cover a single lookup, batch
 * and per-source lists, paged and rowid-based dumps for collection backup, and a count. Both enums
 * are turned to and from text by the shared Converters instance, and each query prepares, binds,
 * steps and closes its own statement inside performSuspending.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "RemoveRedundantQualifierName", "NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER")
public class VisibilityOverrideDao_Impl(
  __db: RoomDatabase,
) : VisibilityOverrideDao {
  /**
   * The database passed to every performSuspending call; it is set once in init from the
   * constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * One Converters instance shared by both adapters and all queries. Entity kind and source type
   * are stored as the text it produces, and every read maps that text back, so the two directions
   * must agree.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init and used only by upsert. Room's upsert adapter runs the insert adapter and,
   * when that hits a uniqueness conflict, runs the update adapter on the same entity instead.
   */
  private val __upsertAdapterOfVisibilityOverrideEntity: EntityUpsertAdapter<VisibilityOverrideEntity>

  init {
    this.__db = __db
    // Both adapters bind the same six values in the same column order, so an insert and a fallback
    // update write identical data.
    this.__upsertAdapterOfVisibilityOverrideEntity = EntityUpsertAdapter<VisibilityOverrideEntity>(object : EntityInsertAdapter<VisibilityOverrideEntity>() {
      // The column order here fixes bind positions 1 to 6, and bind below must follow it exactly.
      protected override fun createQuery(): String = "INSERT INTO `visibility_overrides` (`entity_kind`,`source_type`,`source_id`,`entity_id_at_source`,`user_override`,`updated_at_ms`) VALUES (?,?,?,?,?,?)"

      // Example: an entity with sourceId 7 and updatedAtMs 1000 binds 7 at position 3 and 1000 at
      // position 6. The two enums go in as converter text at positions 1 and 2.
      protected override fun bind(statement: SQLiteStatement, entity: VisibilityOverrideEntity) {
        statement.bindText(1, __converters.fromVisibilityOverrideEntityKindToString(entity.entityKind))
        statement.bindText(2, __converters.fromSourceEnumToString(entity.sourceType))
        statement.bindLong(3, entity.sourceId)
        statement.bindText(4, entity.entityIdAtSource)
        statement.bindText(5, entity.userOverride)
        statement.bindLong(6, entity.updatedAtMs)
      }
    }, object : EntityDeleteOrUpdateAdapter<VisibilityOverrideEntity>() {
      // Sets all six columns, then finds the existing row by entity_kind, source_type, source_id
      // and entity_id_at_source. Those four columns therefore identify a row, and user_override
      // and updated_at_ms are the only values an update can really change.
      protected override fun createQuery(): String = "UPDATE `visibility_overrides` SET `entity_kind` = ?,`source_type` = ?,`source_id` = ?,`entity_id_at_source` = ?,`user_override` = ?,`updated_at_ms` = ? WHERE `entity_kind` = ? AND `source_type` = ? AND `source_id` = ? AND `entity_id_at_source` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VisibilityOverrideEntity) {
        statement.bindText(1, __converters.fromVisibilityOverrideEntityKindToString(entity.entityKind))
        statement.bindText(2, __converters.fromSourceEnumToString(entity.sourceType))
        statement.bindLong(3, entity.sourceId)
        statement.bindText(4, entity.entityIdAtSource)
        statement.bindText(5, entity.userOverride)
        statement.bindLong(6, entity.updatedAtMs)
        // Positions 7 to 10 repeat the key values for the WHERE clause. They come from the same
        // entity as positions 1 to 4, so the key columns are rewritten with the values they
        // already hold.
        statement.bindText(7, __converters.fromVisibilityOverrideEntityKindToString(entity.entityKind))
        statement.bindText(8, __converters.fromSourceEnumToString(entity.sourceType))
        statement.bindLong(9, entity.sourceId)
        statement.bindText(10, entity.entityIdAtSource)
      }
    })
  }

  /**
   * Runs as a write (not read-only, inside a transaction), so the insert attempt and any fallback
   * update happen together.
   */
  public override suspend fun upsert(entity: VisibilityOverrideEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfVisibilityOverrideEntity.upsert(_connection, entity)
  }

  /**
   * Returns the override for one exact four-part key, or null when no row matches. LIMIT 1 and a
   * single step() mean at most one row is read.
   */
  public override suspend fun getOverride(
    entityKind: VisibilityOverrideEntityKind,
    sourceType: SourceTypeEntity,
    sourceId: Long,
    entityIdAtSource: String,
  ): VisibilityOverrideEntity? {
    // trimMargin strips each line up to and including its '|' and drops the blank first and last
    // lines. The indentation left inside the SQL does no harm.
    val _sql: String = """
        |
        |        SELECT * FROM visibility_overrides
        |        WHERE entity_kind = ?
        |          AND source_type = ?
        |          AND source_id = ?
        |          AND entity_id_at_source = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    // Read-only and outside a transaction, like the other SELECTs in this class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromVisibilityOverrideEntityKindToString(entityKind))
        _argIndex = 2
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex = 3
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 4
        _stmt.bindText(_argIndex, entityIdAtSource)
        // Columns are looked up by name, so the table's physical column order does not matter. A
        // column missing from SELECT * throws before any row is read.
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfEntityIdAtSource: Int = getColumnIndexOrThrow(_stmt, "entity_id_at_source")
        val _columnIndexOfUserOverride: Int = getColumnIndexOrThrow(_stmt, "user_override")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: VisibilityOverrideEntity?
        if (_stmt.step()) {
          val _tmpEntityKind: VisibilityOverrideEntityKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfEntityKind)
          // The stored text must be one the converter can map back to an enum. What happens with
          // unknown text depends on Converters.
          _tmpEntityKind = __converters.fromStringToVisibilityOverrideEntityKind(_tmp)
          val _tmpSourceType: SourceTypeEntity
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __converters.fromStringToSourceEnum(_tmp_1)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpEntityIdAtSource: String
          _tmpEntityIdAtSource = _stmt.getText(_columnIndexOfEntityIdAtSource)
          val _tmpUserOverride: String
          _tmpUserOverride = _stmt.getText(_columnIndexOfUserOverride)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // The constructor arguments follow VisibilityOverrideEntity's order: kind, source type,
          // source id, id at source, override value, update time.
          _result = VisibilityOverrideEntity(_tmpEntityKind,_tmpSourceType,_tmpSourceId,_tmpEntityIdAtSource,_tmpUserOverride,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a converter or a getter
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Fetches overrides of one kind for many ids at once, across every source. Rows from different
   * sources that share an id are all returned. There is no ORDER BY, so the result comes in
   * whatever order SQLite yields.
   */
  public override suspend fun getOverridesForEntities(
    entityKind: VisibilityOverrideEntityKind,
    entityIdsAtSource: List<String>,
  ): List<VisibilityOverrideEntity> {
    // The size of the IN list depends on the input, so the SQL is built on every call rather than
    // kept as a fixed string.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM visibility_overrides")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE entity_kind = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND entity_id_at_source IN (")
    val _inputSize: Int = entityIdsAtSource.size
    // Adds one comma-separated ? per id. Example: ids ["a", "b"] give IN (?,?), with the kind at
    // position 1, "a" at 2 and "b" at 3. An empty list gives IN (), which SQLite accepts and which
    // matches nothing, so the result is empty. Very long lists can exceed SQLite's host-parameter
    // limit and fail at prepare.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromVisibilityOverrideEntityKindToString(entityKind))
        // Ids start at position 2 because position 1 holds the entity kind. The loop binds them in
        // the order of the input list.
        _argIndex = 2
        for (_item: String in entityIdsAtSource) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfEntityIdAtSource: Int = getColumnIndexOrThrow(_stmt, "entity_id_at_source")
        val _columnIndexOfUserOverride: Int = getColumnIndexOrThrow(_stmt, "user_override")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<VisibilityOverrideEntity> = mutableListOf()
        // Each matching row becomes one entity. Duplicate ids in the input do not duplicate rows,
        // because IN only tests membership.
        while (_stmt.step()) {
          val _item_1: VisibilityOverrideEntity
          val _tmpEntityKind: VisibilityOverrideEntityKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfEntityKind)
          _tmpEntityKind = __converters.fromStringToVisibilityOverrideEntityKind(_tmp)
          val _tmpSourceType: SourceTypeEntity
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __converters.fromStringToSourceEnum(_tmp_1)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpEntityIdAtSource: String
          _tmpEntityIdAtSource = _stmt.getText(_columnIndexOfEntityIdAtSource)
          val _tmpUserOverride: String
          _tmpUserOverride = _stmt.getText(_columnIndexOfUserOverride)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item_1 = VisibilityOverrideEntity(_tmpEntityKind,_tmpSourceType,_tmpSourceId,_tmpEntityIdAtSource,_tmpUserOverride,_tmpUpdatedAtMs)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every override of any kind for one source, sorted by entity_kind and then
   * entity_id_at_source. The sort compares the stored converter text, not the enum declaration
   * order.
   */
  public override suspend fun getAllForSource(sourceType: SourceTypeEntity, sourceId: Long):
      List<VisibilityOverrideEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM visibility_overrides
        |        WHERE source_type = ?
        |          AND source_id = ?
        |        ORDER BY entity_kind ASC, entity_id_at_source ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfEntityIdAtSource: Int = getColumnIndexOrThrow(_stmt, "entity_id_at_source")
        val _columnIndexOfUserOverride: Int = getColumnIndexOrThrow(_stmt, "user_override")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<VisibilityOverrideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VisibilityOverrideEntity
          val _tmpEntityKind: VisibilityOverrideEntityKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfEntityKind)
          _tmpEntityKind = __converters.fromStringToVisibilityOverrideEntityKind(_tmp)
          val _tmpSourceType: SourceTypeEntity
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __converters.fromStringToSourceEnum(_tmp_1)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpEntityIdAtSource: String
          _tmpEntityIdAtSource = _stmt.getText(_columnIndexOfEntityIdAtSource)
          val _tmpUserOverride: String
          _tmpUserOverride = _stmt.getText(_columnIndexOfUserOverride)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = VisibilityOverrideEntity(_tmpEntityKind,_tmpSourceType,_tmpSourceId,_tmpEntityIdAtSource,_tmpUserOverride,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of the whole table for collection backup. The ORDER BY covers all four key
   * columns, which makes the order total, so consecutive pages neither overlap nor skip rows while
   * the table is unchanged. Example: limit 100 with offset 200 returns the 201st to 300th rows in
   * that order.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int):
      List<VisibilityOverrideEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM visibility_overrides
        |        ORDER BY entity_kind ASC, source_type ASC, source_id ASC, entity_id_at_source ASC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int arguments are widened to Long for binding, which cannot overflow. SQLite treats
        // a negative LIMIT as no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfEntityIdAtSource: Int = getColumnIndexOrThrow(_stmt, "entity_id_at_source")
        val _columnIndexOfUserOverride: Int = getColumnIndexOrThrow(_stmt, "user_override")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<VisibilityOverrideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VisibilityOverrideEntity
          val _tmpEntityKind: VisibilityOverrideEntityKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfEntityKind)
          _tmpEntityKind = __converters.fromStringToVisibilityOverrideEntityKind(_tmp)
          val _tmpSourceType: SourceTypeEntity
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __converters.fromStringToSourceEnum(_tmp_1)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpEntityIdAtSource: String
          _tmpEntityIdAtSource = _stmt.getText(_columnIndexOfEntityIdAtSource)
          val _tmpUserOverride: String
          _tmpUserOverride = _stmt.getText(_columnIndexOfUserOverride)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = VisibilityOverrideEntity(_tmpEntityKind,_tmpSourceType,_tmpSourceId,_tmpEntityIdAtSource,_tmpUserOverride,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the rows whose SQLite rowid appears in the list, for collection backup. Ids with no row
   * are skipped and a repeated id yields its row once. There is no ORDER BY, so the output need
   * not follow the input order.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>):
      List<VisibilityOverrideEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // rowid is SQLite's implicit row id, not a field of the entity. It is used only in the filter
    // and is never read back.
    _stringBuilder.append("SELECT * FROM visibility_overrides WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // There is no leading argument here, so ids bind from position 1. An empty list again
        // yields IN () and an empty result.
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfEntityIdAtSource: Int = getColumnIndexOrThrow(_stmt, "entity_id_at_source")
        val _columnIndexOfUserOverride: Int = getColumnIndexOrThrow(_stmt, "user_override")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<VisibilityOverrideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: VisibilityOverrideEntity
          val _tmpEntityKind: VisibilityOverrideEntityKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfEntityKind)
          _tmpEntityKind = __converters.fromStringToVisibilityOverrideEntityKind(_tmp)
          val _tmpSourceType: SourceTypeEntity
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __converters.fromStringToSourceEnum(_tmp_1)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpEntityIdAtSource: String
          _tmpEntityIdAtSource = _stmt.getText(_columnIndexOfEntityIdAtSource)
          val _tmpUserOverride: String
          _tmpUserOverride = _stmt.getText(_columnIndexOfUserOverride)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item_1 = VisibilityOverrideEntity(_tmpEntityKind,_tmpSourceType,_tmpSourceId,_tmpEntityIdAtSource,_tmpUserOverride,_tmpUpdatedAtMs)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row of every kind and source.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM visibility_overrides"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) always yields exactly one row, so the 0 in the else branch is only a fallback.
        // Column 0 holds the count because the query selects nothing else.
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
   * Deletes the row with this exact four-part key. If no row matches, nothing changes and no error
   * is raised, and the caller is not told how many rows were removed.
   */
  public override suspend fun deleteOverride(
    entityKind: VisibilityOverrideEntityKind,
    sourceType: SourceTypeEntity,
    sourceId: Long,
    entityIdAtSource: String,
  ): Unit {
    val _sql: String = """
        |
        |        DELETE FROM visibility_overrides
        |        WHERE entity_kind = ?
        |          AND source_type = ?
        |          AND source_id = ?
        |          AND entity_id_at_source = ?
        |        
        """.trimMargin()
    // Runs as a write inside a transaction, like upsert.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromVisibilityOverrideEntityKindToString(entityKind))
        _argIndex = 2
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex = 3
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 4
        _stmt.bindText(_argIndex, entityIdAtSource)
        // A single step() executes the DELETE. It produces no result rows, so its return value is
        // not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every override of every kind for one source, matching source type and source id
   * together. The same source id under a different source type is left alone.
   */
  public override suspend fun deleteAllForSource(sourceType: SourceTypeEntity, sourceId: Long):
      Unit {
    val _sql: String = """
        |
        |        DELETE FROM visibility_overrides
        |        WHERE source_type = ?
        |          AND source_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both functions return empty lists of converter classes.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
