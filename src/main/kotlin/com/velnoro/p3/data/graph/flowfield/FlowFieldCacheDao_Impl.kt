/*
 * Stores and queries flow-field artifacts in the flow_field_artifacts table through a
 * RoomDatabase. Each method runs its SQL on a connection handed out by performSuspending or
 * performInTransactionSuspending. Reads pass true then false to performSuspending, and writes pass
 * false then true. Each prepared statement is closed in a finally block. Prune and the
 * newest-compatible lookup order rows the same way, newest created_at_epoch_ms first with
 * cache_key breaking ties, so the row a lookup returns is also one that pruning keeps.
 */
package com.velnoro.p3.data.graph.flowfield

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "DEPRECATION", "LOCAL_VARIABLE_EVENT_SINK_ESCAPE", "LOCAL_VARIABLE_ESCAPE", "NAME_SHADOWING", "REDUNDANT_PROJECTION", "REMOVAL_OF_VOLATILE_MODIFIER", "UNCHECKED_CAST", "UNUSED_VARIABLE"])
class FlowFieldCacheDao_Impl(
  `__db`: RoomDatabase,
) : FlowFieldCacheDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFlowFieldCacheEntity: EntityInsertAdapter<FlowFieldCacheEntity>

  init {
    this.__db = `__db`
    this.__insertAdapterOfFlowFieldCacheEntity = object : EntityInsertAdapter<FlowFieldCacheEntity>() {
      // With OR REPLACE, a row that collides on a primary-key or unique constraint is deleted and
      // replaced instead of failing the insert.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `flow_field_artifacts` (`cache_key`,`geometry_hash`,`pipeline_version`,`layout_config_hash`,`artifact_version`,`created_at_epoch_ms`,`artifact_json`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FlowFieldCacheEntity) {
        statement.bindText(1, entity.cacheKey)
        statement.bindText(2, entity.geometryHash)
        // Int fields are widened to Long for binding and narrowed back with toInt when read.
        statement.bindLong(3, entity.pipelineVersion.toLong())
        statement.bindText(4, entity.layoutConfigHash)
        statement.bindLong(5, entity.artifactVersion.toLong())
        statement.bindLong(6, entity.createdAtEpochMs)
        statement.bindText(7, entity.artifactJson)
      }
    }
  }

  /**
   * Binds the entity's seven fields through the adapter above and runs the insert as a write.
   */
  public override suspend fun insert(entity: FlowFieldCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFlowFieldCacheEntity.insert(_connection, entity)
  }

  // Runs the interface's own implementation inside a single transaction.
  public override suspend fun replaceAndPrune(entity: FlowFieldCacheEntity, retainCount: Int): Unit = performInTransactionSuspending(__db) {
    super@FlowFieldCacheDao_Impl.replaceAndPrune(entity, retainCount)
  }

  public override suspend fun newestCompatible(
    pipelineVersion: Int,
    layoutConfigHash: String,
    artifactVersion: Int,
  ): FlowFieldCacheEntity? {
    // trimMargin strips everything up to each '|', leaving the SQL with only blank lines and
    // indentation, which SQLite ignores. The cache_key DESC tie-break makes the pick
    // deterministic: two matches both created at 1000 with keys "a" and "b" return "b".
    val _functionString: String = """
        |
        |        SELECT * FROM flow_field_artifacts
        |        WHERE pipeline_version = ?
        |          AND layout_config_hash = ?
        |          AND artifact_version = ?
        |        ORDER BY created_at_epoch_ms DESC, cache_key DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_functionString)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, pipelineVersion.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, layoutConfigHash)
        _argIndex = 3
        _stmt.bindLong(_argIndex, artifactVersion.toLong())
        // Columns are looked up by name because SELECT * fixes no position, and a missing column
        // throws here before any row is read.
        val _columnIndexOfCacheKey: Int = getColumnIndexOrThrow(_stmt, "cache_key")
        val _columnIndexOfGeometryHash: Int = getColumnIndexOrThrow(_stmt, "geometry_hash")
        val _columnIndexOfPipelineVersion: Int = getColumnIndexOrThrow(_stmt, "pipeline_version")
        val _columnIndexOfLayoutConfigHash: Int = getColumnIndexOrThrow(_stmt, "layout_config_hash")
        val _columnIndexOfArtifactVersion: Int = getColumnIndexOrThrow(_stmt, "artifact_version")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfArtifactJson: Int = getColumnIndexOrThrow(_stmt, "artifact_json")
        val _result: FlowFieldCacheEntity?
        if (_stmt.step()) {
          val _tmpCacheKey: String
          _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
          val _tmpGeometryHash: String
          _tmpGeometryHash = _stmt.getText(_columnIndexOfGeometryHash)
          val _tmpPipelineVersion: Int
          _tmpPipelineVersion = _stmt.getLong(_columnIndexOfPipelineVersion).toInt()
          val _tmpLayoutConfigHash: String
          _tmpLayoutConfigHash = _stmt.getText(_columnIndexOfLayoutConfigHash)
          val _tmpArtifactVersion: Int
          _tmpArtifactVersion = _stmt.getLong(_columnIndexOfArtifactVersion).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpArtifactJson: String
          _tmpArtifactJson = _stmt.getText(_columnIndexOfArtifactJson)
          _result = FlowFieldCacheEntity(cacheKey = _tmpCacheKey, geometryHash = _tmpGeometryHash,
              pipelineVersion = _tmpPipelineVersion, layoutConfigHash = _tmpLayoutConfigHash,
              artifactVersion = _tmpArtifactVersion, createdAtEpochMs = _tmpCreatedAtEpochMs,
              artifactJson = _tmpArtifactJson)
        } else {
          // No row matches all three filters, so the caller gets null.
          _result = null
        }
        _result
      } finally {
        // Runs on success and on exceptions alike, so the statement is never left open.
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) yields one row even for an empty table, so the 0 fallback covers only a step that
   * returns no row.
   */
  public suspend fun count(): Int {
    val _functionString: String = "SELECT COUNT(*) FROM flow_field_artifacts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_functionString)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prune(retainCount: Int): Unit {
    // Deletes every row outside the newest retainCount. For example, with retainCount 2 and rows
    // created at 100, 200 and 300, only the row at 100 goes. A retainCount of 0 empties the
    // subquery and removes every row, and a negative value means no limit in SQLite, so nothing is
    // removed.
    val _functionString: String = """
        |
        |        DELETE FROM flow_field_artifacts
        |        WHERE cache_key NOT IN (
        |            SELECT cache_key FROM flow_field_artifacts
        |            ORDER BY created_at_epoch_ms DESC, cache_key DESC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_functionString)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, retainCount.toLong())
        // One step executes the DELETE, and no result rows are read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this key, and does nothing if no row has it.
   */
  public override suspend fun delete(cacheKey: String): Unit {
    val _functionString: String = "DELETE FROM flow_field_artifacts WHERE cache_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_functionString)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cacheKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Both lists are empty because every column binds directly as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    public fun getDependencies(): List<KClass<*>> = emptyList()
  }
}
