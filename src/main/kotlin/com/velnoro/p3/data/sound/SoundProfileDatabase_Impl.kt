/*
 * Implements SoundProfileDatabase for Room: it creates and drops the single sound_profiles table,
 * describes the columns expected for SoundProfileEntity and compares them with the table found on
 * disk, registers that table for invalidation tracking, and hands out one shared
 * SoundProfileDao_Impl. Room drives this through the open delegate, which owns table creation and
 * schema checking. No auto-migrations or migration specs are declared, so those methods return
 * empty collections.
 */
package com.velnoro.p3.data.sound

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.TableInfo
import androidx.room3.util.dropFtsSyncTriggers
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class SoundProfileDatabase_Impl : SoundProfileDatabase() {
  /**
   * Lazy, so the DAO is built on the first dao() call and the same instance is returned
   * afterwards; it is given this database to run its queries on.
   */
  private val _soundProfileDao: Lazy<SoundProfileDao> = lazy {
    SoundProfileDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation, and the first hash string is the same one
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "6dba5f6de33de504c6c819bb8356e27d", "a90b4bdea1f09d9f0e20ebc521ec3086") {
      public override suspend fun createAllTables(connection: SQLiteConnection) {
        // Only audio_kind, vector and last_failure are nullable, matching the checks in
        // onValidateSchema; track_id is the sole primary key, so a replace-on-conflict insert for
        // an existing track overwrites its whole row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sound_profiles` (`track_id` INTEGER NOT NULL, `model_version` TEXT NOT NULL, `audio_kind` TEXT, `vector` BLOB, `patch_count` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, `failure_count` INTEGER NOT NULL, `last_failure` TEXT, PRIMARY KEY(`track_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row with id 42 holding the identity hash, so running
        // creation again does not add a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6dba5f6de33de504c6c819bb8356e27d')")
      }

      public override suspend fun dropAllTables(connection: SQLiteConnection) {
        // Only sound_profiles is dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `sound_profiles`")
      }

      public override suspend fun onCreate(connection: SQLiteConnection) {
      }

      public override suspend fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking for this connection on each open.
        internalInitInvalidationTracker(connection)
      }

      public override suspend fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override suspend fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override suspend fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsSoundProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null flag, primary-key position and default; track_id
        // has position 1 as the only key column, and every other column has 0.
        _columnsSoundProfiles.put("track_id", TableInfo.Column("track_id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSoundProfiles.put("model_version", TableInfo.Column("model_version", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSoundProfiles.put("audio_kind", TableInfo.Column("audio_kind", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSoundProfiles.put("vector", TableInfo.Column("vector", "BLOB", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSoundProfiles.put("patch_count", TableInfo.Column("patch_count", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSoundProfiles.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSoundProfiles.put("failure_count", TableInfo.Column("failure_count", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSoundProfiles.put("last_failure", TableInfo.Column("last_failure", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSoundProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSoundProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSoundProfiles: TableInfo = TableInfo("sound_profiles", _columnsSoundProfiles,
            _foreignKeysSoundProfiles, _indicesSoundProfiles)
        // The expected description, with empty sets of foreign keys and indices, is compared with
        // what is read from disk; any difference in columns, keys or indices fails validation.
        val _existingSoundProfiles: TableInfo = TableInfo.read(connection, "sound_profiles")
        if (!_infoSoundProfiles.equals(_existingSoundProfiles)) {
          // The message prints the expected TableInfo and then the one found, so a mismatch such
          // as vector being NOT NULL on disk shows both sides.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sound_profiles(com.velnoro.p3.data.sound.SoundProfileEntity).
              | Expected:
              |""".trimMargin() + _infoSoundProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingSoundProfiles)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // sound_profiles is the only tracked table, with no shadow tables or views mapped onto it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sound_profiles")
  }

  public override suspend fun clearAllTables() {
    // false is passed because the table declares no foreign keys.
    performClear(this, false, "sound_profiles")
  }

  protected override
      fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Both converter maps are keyed by the DAO class and filled from what SoundProfileDao_Impl
    // reports.
    _typeConvertersMap.put(SoundProfileDao::class, SoundProfileDao_Impl.getRequiredTypeConverters())
    return _typeConvertersMap
  }

  protected override
      fun getRequiredDaoReturnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _daoReturnTypeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _daoReturnTypeConvertersMap.put(SoundProfileDao::class, SoundProfileDao_Impl.getDependencies())
    return _daoReturnTypeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    return mutableListOf()
  }

  /**
   * Returns the lazily built DAO, so repeated calls yield the same object.
   */
  public override fun dao(): SoundProfileDao = _soundProfileDao.value
}
