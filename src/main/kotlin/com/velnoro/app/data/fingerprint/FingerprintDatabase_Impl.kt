/*
 * Builds the Room database for the audio_fingerprints and audio_matches tables and hands out a
 * single fingerprint DAO. The open delegate creates both tables and records an identity hash,
 * drops them, and on each open starts the invalidation tracker. Validation rebuilds the expected
 * column layout of each table and compares it with the live schema. A mismatch returns a failed
 * result carrying both descriptions. Clearing, invalidation and the delegate all name the same two
 * tables, so adding a table means updating each of those places.
 */
package com.velnoro.app.data.fingerprint

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ucd")
public class FingerprintDatabase_Impl : FingerprintDatabase() {
  /**
   * The DAO is built on the first dao() call and then reused; lazy's default synchronized mode
   * gives concurrent first callers the same instance.
   */
  private val _fingerprintDao: Lazy<FingerprintDao> = lazy {
    FingerprintDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 1, and the first hash must equal the one
    // createAllTables writes into room_master_table, so both change together whenever the tables
    // do.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "562e03473b06df25cf1c543c048dbcce", "f1c5875df8482e8f0012c8a1e7aa8aad") {
      public override suspend fun createAllTables(connection: SQLiteConnection) {
        // Nullable columns (audio_kind, peaks, last_failure) match the nullable entity fields; IF
        // NOT EXISTS makes a repeated run leave existing data untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audio_fingerprints` (`track_id` INTEGER NOT NULL, `version` TEXT NOT NULL, `audio_kind` TEXT, `peaks` BLOB, `updated_at_epoch_ms` INTEGER NOT NULL, `failure_count` INTEGER NOT NULL, `last_failure` TEXT, PRIMARY KEY(`track_id`))")
        // With the composite key (track_id_a, track_id_b), upsertMatch replaces a row for the same
        // ordered pair, but (1, 2) and (2, 1) are separate rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audio_matches` (`track_id_a` INTEGER NOT NULL, `track_id_b` INTEGER NOT NULL, `version` TEXT NOT NULL, `strength` REAL NOT NULL, `coverage_a` REAL NOT NULL, `coverage_b` REAL NOT NULL, `speed` REAL NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`track_id_a`, `track_id_b`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records the identity hash in the database so a later open can compare it with the hash
        // this delegate carries.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '562e03473b06df25cf1c543c048dbcce')")
      }

      // Only the two entity tables are dropped; room_master_table is left in place.
      public override suspend fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `audio_fingerprints`")
        connection.execSQL("DROP TABLE IF EXISTS `audio_matches`")
      }

      public override suspend fun onCreate(connection: SQLiteConnection) {
      }

      public override suspend fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the tracker can observe writes to both tables on this connection.
        internalInitInvalidationTracker(connection)
      }

      public override suspend fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override suspend fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Tables are checked in order and the method returns at the first mismatch, so a bad
      // audio_fingerprints hides any audio_matches problem in the same run.
      public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAudioFingerprints: MutableMap<String, TableInfo.Column> = linkedMapOf()
        // The fourth argument is the column's position in the primary key: 1 for track_id, and 0
        // for every column outside the key.
        _columnsAudioFingerprints.put("track_id", TableInfo.Column("track_id", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFingerprints.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFingerprints.put("audio_kind", TableInfo.Column("audio_kind", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFingerprints.put("peaks", TableInfo.Column("peaks", "BLOB", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFingerprints.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFingerprints.put("failure_count", TableInfo.Column("failure_count", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioFingerprints.put("last_failure", TableInfo.Column("last_failure", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAudioFingerprints: MutableSet<TableInfo.ForeignKey> = linkedSetOf()
        val _indicesAudioFingerprints: MutableSet<TableInfo.Index> = linkedSetOf()
        val _infoAudioFingerprints: TableInfo = TableInfo("audio_fingerprints",
            _columnsAudioFingerprints, _foreignKeysAudioFingerprints, _indicesAudioFingerprints)
        // Reads the live layout from the connection; equality covers columns, foreign keys and
        // indices, and both of those sets are empty here.
        val _existingAudioFingerprints: TableInfo = read(connection, "audio_fingerprints")
        if (!_infoAudioFingerprints.equals(_existingAudioFingerprints)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |audio_fingerprints(com.velnoro.app.data.fingerprint.AudioFingerprintEntity).
              | Expected:
              |""".trimMargin() + _infoAudioFingerprints + """
              |
              | Found:
              |""".trimMargin() + _existingAudioFingerprints)
        }
        val _columnsAudioMatches: MutableMap<String, TableInfo.Column> = linkedMapOf()
        // Key positions 1 and 2 fix the order track_id_a then track_id_b, matching the PRIMARY KEY
        // clause in createAllTables; swapping them would make validation fail.
        _columnsAudioMatches.put("track_id_a", TableInfo.Column("track_id_a", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioMatches.put("track_id_b", TableInfo.Column("track_id_b", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioMatches.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioMatches.put("strength", TableInfo.Column("strength", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioMatches.put("coverage_a", TableInfo.Column("coverage_a", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioMatches.put("coverage_b", TableInfo.Column("coverage_b", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioMatches.put("speed", TableInfo.Column("speed", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioMatches.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAudioMatches: MutableSet<TableInfo.ForeignKey> = linkedSetOf()
        val _indicesAudioMatches: MutableSet<TableInfo.Index> = linkedSetOf()
        val _infoAudioMatches: TableInfo = TableInfo("audio_matches", _columnsAudioMatches,
            _foreignKeysAudioMatches, _indicesAudioMatches)
        val _existingAudioMatches: TableInfo = read(connection, "audio_matches")
        if (!_infoAudioMatches.equals(_existingAudioMatches)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |audio_matches(com.velnoro.app.data.fingerprint.AudioMatchEntity).
              | Expected:
              |""".trimMargin() + _infoAudioMatches + """
              |
              | Found:
              |""".trimMargin() + _existingAudioMatches)
        }
        // Reached only when both tables match their expected layouts.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty because neither table has shadow tables or views; only writes to these
    // two tables raise invalidations.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "audio_fingerprints",
        "audio_matches")
  }

  public override suspend fun clearAllTables() {
    // Passing false matches the absence of foreign keys in both tables; every row of both is
    // deleted.
    performClear(this, false, "audio_fingerprints", "audio_matches")
  }

  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The entry is keyed by the DAO interface, and its converter list comes from
    // FingerprintDao_Impl.getRequiredConverters(); the return-type map below is filled the same
    // way.
    _typeConvertersMap.put(FingerprintDao::class, FingerprintDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  protected override fun getRequiredDaoReturnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FingerprintDao::class, FingerprintDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty because this schema declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list is empty, so this class supplies no automatic migrations.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance held by the lazy field.
   */
  public override fun dao(): FingerprintDao = _fingerprintDao.value
}
