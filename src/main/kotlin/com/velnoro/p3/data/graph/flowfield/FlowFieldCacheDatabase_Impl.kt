/*
 * Implements the flow field cache database, supplying the schema and open hooks that Room calls
 * when it opens the file. createOpenDelegate creates the single flow_field_artifacts table plus
 * Room's identity row, and it checks the live table against the entity's expected columns. It also
 * drops that table when a destructive migration runs. The other overrides report one tracked
 * table, no shadow tables or views, no auto-migrations and the DAO's converters, and dao hands out
 * one lazily built DAO per database instance.
 */
package com.velnoro.p3.data.graph.flowfield

import androidx.room3.InvalidationTracker
import androidx.room3.RoomDatabase
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.room3.util.performClear
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
internal class FlowFieldCacheDatabase_Impl : FlowFieldCacheDatabase() {
  /**
   * Built on the first dao() call and reused for the life of this database; lazy's default
   * synchronized mode makes concurrent first calls share one build.
   */
  private val _flowFieldCacheDao: Lazy<FlowFieldCacheDao> = lazy {
    FlowFieldCacheDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1 plus the identity hashes Room compares with the one stored in
    // room_master_table; the first must equal the literal inserted in createAllTables.
    val _delegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "999a5c6ac9ad0eba12836a0ed716d5a2", "3adb369e66604b50fda37501411ab8f3") {
      override suspend fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL and cache_key is the sole primary key, which lets the DAO's
        // REPLACE insert overwrite an entry with the same key; IF NOT EXISTS makes a repeated call
        // harmless.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flow_field_artifacts` (`cache_key` TEXT NOT NULL, `geometry_hash` TEXT NOT NULL, `pipeline_version` INTEGER NOT NULL, `layout_config_hash` TEXT NOT NULL, `artifact_version` INTEGER NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `artifact_json` TEXT NOT NULL, PRIMARY KEY(`cache_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one identity row, so recreating the tables rewrites the
        // hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '999a5c6ac9ad0eba12836a0ed716d5a2')")
      }

      // Drops only the artifact table; under the destructive fallback set in getOrCreate, this
      // runs before createAllTables, so every cached artifact is lost.
      override suspend fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `flow_field_artifacts`")
      }

      override suspend fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up change tracking on each open so that Room can observe writes to the artifact
      // table.
      override suspend fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration; this schema declares no FTS tables, so none of its own triggers
      // are removed.
      override suspend fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      override suspend fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected table description from the entity and compares it with the table read
      // from the open connection; a difference in any column's name, type, nullability or
      // primary-key position fails validation.
      override suspend fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFlowFieldArtifacts: MutableMap<String, TableInfo.Column> = mutableMapOf(
            "cache_key" to TableInfo.Column(
                name = "cache_key",
                type = "TEXT",
                notNull = true,
                primaryKeyPosition = 1,
                defaultValue = null,
                createdFrom = TableInfo.CREATED_FROM_ENTITY
            ),
            "geometry_hash" to TableInfo.Column(
                name = "geometry_hash",
                type = "TEXT",
                notNull = true,
                primaryKeyPosition = 0,
                defaultValue = null,
                createdFrom = TableInfo.CREATED_FROM_ENTITY
            ),
            "pipeline_version" to TableInfo.Column(
                name = "pipeline_version",
                type = "INTEGER",
                notNull = true,
                primaryKeyPosition = 0,
                defaultValue = null,
                createdFrom = TableInfo.CREATED_FROM_ENTITY
            ),
            "layout_config_hash" to TableInfo.Column(
                name = "layout_config_hash",
                type = "TEXT",
                notNull = true,
                primaryKeyPosition = 0,
                defaultValue = null,
                createdFrom = TableInfo.CREATED_FROM_ENTITY
            ),
            "artifact_version" to TableInfo.Column(
                name = "artifact_version",
                type = "INTEGER",
                notNull = true,
                primaryKeyPosition = 0,
                defaultValue = null,
                createdFrom = TableInfo.CREATED_FROM_ENTITY
            ),
            "created_at_epoch_ms" to TableInfo.Column(
                name = "created_at_epoch_ms",
                type = "INTEGER",
                notNull = true,
                primaryKeyPosition = 0,
                defaultValue = null,
                createdFrom = TableInfo.CREATED_FROM_ENTITY
            ),
            "artifact_json" to TableInfo.Column(
                name = "artifact_json",
                type = "TEXT",
                notNull = true,
                primaryKeyPosition = 0,
                defaultValue = null,
                createdFrom = TableInfo.CREATED_FROM_ENTITY
            )
        )
        // The expected table has no foreign keys and no indices.
        val _foreignKeysFlowFieldArtifacts: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf()
        val _indicesFlowFieldArtifacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFlowFieldArtifacts: TableInfo = TableInfo("flow_field_artifacts",
            _columnsFlowFieldArtifacts, _foreignKeysFlowFieldArtifacts, _indicesFlowFieldArtifacts)
        val _existingFlowFieldArtifacts: TableInfo = read(connection, "flow_field_artifacts")
        // On a mismatch, the returned message puts the expected and found descriptions side by
        // side so the differing column can be spotted.
        if (!_infoFlowFieldArtifacts.equals(_existingFlowFieldArtifacts)) {
          return ValidationResult(false, """
              flow_field_artifacts(com.velnoro.p3.data.graph.flowfield.FlowFieldCacheEntity).
               Expected:
              ${_infoFlowFieldArtifacts}
               Found:
              ${_existingFlowFieldArtifacts}
              """.trimIndent())
        }
        return ValidationResult(true, null)
      }
    }
    return _delegate
  }

  /**
   * Tracks only flow_field_artifacts; the shadow-table and view maps are empty because the schema
   * has neither.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "flow_field_artifacts")
  }

  /**
   * Deletes the rows of the single table and leaves its schema in place.
   */
  public override suspend fun clearAllTables() {
    performClear(this, false, "flow_field_artifacts")
  }

  /**
   * Maps the DAO to the converter list its implementation reports, and the return-type lookup
   * below uses that same list.
   */
  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>,
      List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FlowFieldCacheDao::class,
        FlowFieldCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  protected override fun getRequiredDaoReturnTypeConverterClasses(): Map<KClass<*>,
      List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FlowFieldCacheDao::class,
        FlowFieldCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * With no auto-migration specs or auto-migrations, a version change depends on the destructive
   * fallback set in getOrCreate.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same DAO object on every call for this database instance.
   */
  public override fun dao(): FlowFieldCacheDao = _flowFieldCacheDao.value
}
