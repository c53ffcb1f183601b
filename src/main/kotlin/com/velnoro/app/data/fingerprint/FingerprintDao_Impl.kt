/*
 * Stores audio fingerprints and pairwise audio matches in SQLite through Room and reads them back.
 * Two insert adapters are built once in init; each holds an INSERT OR REPLACE statement and binds
 * an entity's fields to it, and the upsert methods pass each adapter a connection. Every query
 * method prepares a statement, binds arguments starting at index 1, steps through the rows into
 * entity or row objects, and closes the statement in finally. Reads run through performSuspending
 * as read-only without a transaction, while upserts and the delete run as writes inside one.
 */
package com.velnoro.app.data.fingerprint

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FingerprintDao_Impl(
  __db: RoomDatabase,
) : FingerprintDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; its statement text fixes the order of the
   * seven placeholders that bind fills.
   */
  private val __insertAdapterOfAudioFingerprintEntity: EntityInsertAdapter<AudioFingerprintEntity>

  /**
   * Built once in init and reused by every upsertMatch call; its statement text fixes the order of
   * the eight placeholders that bind fills.
   */
  private val __insertAdapterOfAudioMatchEntity: EntityInsertAdapter<AudioMatchEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfAudioFingerprintEntity = object :
        EntityInsertAdapter<AudioFingerprintEntity>() {
      // With INSERT OR REPLACE, a row that clashes with an existing one on a key or unique
      // constraint replaces it whole. Every column, including failure_count and last_failure,
      // takes the new entity's values rather than being merged.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `audio_fingerprints` (`track_id`,`version`,`audio_kind`,`peaks`,`updated_at_epoch_ms`,`failure_count`,`last_failure`) VALUES (?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery, so adding or
      // reordering a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: AudioFingerprintEntity) {
        statement.bindLong(1, entity.trackId)
        statement.bindText(2, entity.version)
        val _tmpAudioKind: String? = entity.audioKind
        // Nullable fields take an explicit bindNull. A null peaks value stores SQL NULL, which
        // states later reports as fingerprinted = false.
        if (_tmpAudioKind == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAudioKind)
        }
        val _tmpPeaks: ByteArray? = entity.peaks
        if (_tmpPeaks == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpPeaks)
        }
        statement.bindLong(5, entity.updatedAtEpochMs)
        // failureCount is an Int widened to Long, because SQLite integers bind as Long.
        statement.bindLong(6, entity.failureCount.toLong())
        val _tmpLastFailure: String? = entity.lastFailure
        if (_tmpLastFailure == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastFailure)
        }
      }
    }
    this.__insertAdapterOfAudioMatchEntity = object : EntityInsertAdapter<AudioMatchEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `audio_matches` (`track_id_a`,`track_id_b`,`version`,`strength`,`coverage_a`,`coverage_b`,`speed`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?)"

      // The eight placeholders follow the column order. The four Double fields bind as REAL, and
      // no field here is nullable, so there are no null branches.
      protected override fun bind(statement: SQLiteStatement, entity: AudioMatchEntity) {
        statement.bindLong(1, entity.trackIdA)
        statement.bindLong(2, entity.trackIdB)
        statement.bindText(3, entity.version)
        statement.bindDouble(4, entity.strength)
        statement.bindDouble(5, entity.coverageA)
        statement.bindDouble(6, entity.coverageB)
        statement.bindDouble(7, entity.speed)
        statement.bindLong(8, entity.updatedAtEpochMs)
      }
    }
  }

  /**
   * The flags pass false for read-only and true for in-transaction, so the single insert runs as a
   * write inside a transaction.
   */
  public override suspend fun upsert(entity: AudioFingerprintEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAudioFingerprintEntity.insert(_connection, entity)
  }

  public override suspend fun upsertMatch(entity: AudioMatchEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAudioMatchEntity.insert(_connection, entity)
  }

  /**
   * Returns one small row per fingerprint of the given version instead of whole entities, so the
   * peaks blob itself is never loaded. An unknown version gives an empty list.
   */
  public override suspend fun states(version: String): List<FingerprintStateRow> {
    val _sql: String = """
        |
        |        SELECT track_id, peaks IS NOT NULL AS fingerprinted, audio_kind, failure_count FROM audio_fingerprints
        |        WHERE version = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, version)
        // Fixed indexes work because the SELECT names its four columns in this order; changing the
        // select list means updating these values.
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfFingerprinted: Int = 1
        val _columnIndexOfAudioKind: Int = 2
        val _columnIndexOfFailureCount: Int = 3
        val _result: MutableList<FingerprintStateRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FingerprintStateRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpFingerprinted: Boolean
          val _tmp: Int
          // peaks IS NOT NULL yields the integer 1 or 0. A row with a peaks blob gives 1, which
          // becomes true, and a NULL blob gives 0, which becomes false.
          _tmp = _stmt.getLong(_columnIndexOfFingerprinted).toInt()
          _tmpFingerprinted = _tmp != 0
          val _tmpAudioKind: String?
          if (_stmt.isNull(_columnIndexOfAudioKind)) {
            _tmpAudioKind = null
          } else {
            _tmpAudioKind = _stmt.getText(_columnIndexOfAudioKind)
          }
          val _tmpFailureCount: Int
          // failure_count is read as a SQLite integer (Long) and narrowed to Int with toInt.
          _tmpFailureCount = _stmt.getLong(_columnIndexOfFailureCount).toInt()
          _item =
              FingerprintStateRow(_tmpTrackId,_tmpFingerprinted,_tmpAudioKind,_tmpFailureCount)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a read or the row
        // constructor throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(trackId: Long): AudioFingerprintEntity? {
    // SELECT * leaves the column order to the table definition, so the indexes below are looked up
    // by name; getColumnIndexOrThrow fails if a column is missing.
    val _sql: String = "SELECT * FROM audio_fingerprints WHERE track_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfAudioKind: Int = getColumnIndexOrThrow(_stmt, "audio_kind")
        val _columnIndexOfPeaks: Int = getColumnIndexOrThrow(_stmt, "peaks")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _columnIndexOfFailureCount: Int = getColumnIndexOrThrow(_stmt, "failure_count")
        val _columnIndexOfLastFailure: Int = getColumnIndexOrThrow(_stmt, "last_failure")
        val _result: AudioFingerprintEntity?
        if (_stmt.step()) {
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpVersion: String
          // version is read with getText and no null check, matching the non-null String field of
          // the entity.
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpAudioKind: String?
          if (_stmt.isNull(_columnIndexOfAudioKind)) {
            _tmpAudioKind = null
          } else {
            _tmpAudioKind = _stmt.getText(_columnIndexOfAudioKind)
          }
          val _tmpPeaks: ByteArray?
          if (_stmt.isNull(_columnIndexOfPeaks)) {
            _tmpPeaks = null
          } else {
            _tmpPeaks = _stmt.getBlob(_columnIndexOfPeaks)
          }
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpFailureCount: Int
          _tmpFailureCount = _stmt.getLong(_columnIndexOfFailureCount).toInt()
          val _tmpLastFailure: String?
          if (_stmt.isNull(_columnIndexOfLastFailure)) {
            _tmpLastFailure = null
          } else {
            _tmpLastFailure = _stmt.getText(_columnIndexOfLastFailure)
          }
          _result =
              AudioFingerprintEntity(_tmpTrackId,_tmpVersion,_tmpAudioKind,_tmpPeaks,_tmpUpdatedAtEpochMs,_tmpFailureCount,_tmpLastFailure)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one pair by the exact order of ids plus version, so a pair stored as (b, a) is not
   * found by (a, b). It is declared without override, so it is reachable through this class but
   * not through the FingerprintDao type.
   */
  public suspend fun match(
    trackIdA: Long,
    trackIdB: Long,
    version: String,
  ): AudioMatchEntity? {
    val _sql: String = "SELECT * FROM audio_matches WHERE track_id_a = ? AND track_id_b = ? AND version = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments bind to indexes 1 to 3 in the order of the WHERE clause.
        _stmt.bindLong(_argIndex, trackIdA)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackIdB)
        _argIndex = 3
        _stmt.bindText(_argIndex, version)
        val _columnIndexOfTrackIdA: Int = getColumnIndexOrThrow(_stmt, "track_id_a")
        val _columnIndexOfTrackIdB: Int = getColumnIndexOrThrow(_stmt, "track_id_b")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfCoverageA: Int = getColumnIndexOrThrow(_stmt, "coverage_a")
        val _columnIndexOfCoverageB: Int = getColumnIndexOrThrow(_stmt, "coverage_b")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: AudioMatchEntity?
        if (_stmt.step()) {
          val _tmpTrackIdA: Long
          _tmpTrackIdA = _stmt.getLong(_columnIndexOfTrackIdA)
          val _tmpTrackIdB: Long
          _tmpTrackIdB = _stmt.getLong(_columnIndexOfTrackIdB)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpStrength: Double
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength)
          val _tmpCoverageA: Double
          _tmpCoverageA = _stmt.getDouble(_columnIndexOfCoverageA)
          val _tmpCoverageB: Double
          _tmpCoverageB = _stmt.getDouble(_columnIndexOfCoverageB)
          val _tmpSpeed: Double
          _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result =
              AudioMatchEntity(_tmpTrackIdA,_tmpTrackIdB,_tmpVersion,_tmpStrength,_tmpCoverageA,_tmpCoverageB,_tmpSpeed,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every match row for the version, in whatever order SQLite yields them. An unknown
   * version gives an empty list.
   */
  public override suspend fun matches(version: String): List<AudioMatchEntity> {
    val _sql: String = "SELECT * FROM audio_matches WHERE version = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, version)
        val _columnIndexOfTrackIdA: Int = getColumnIndexOrThrow(_stmt, "track_id_a")
        val _columnIndexOfTrackIdB: Int = getColumnIndexOrThrow(_stmt, "track_id_b")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfCoverageA: Int = getColumnIndexOrThrow(_stmt, "coverage_a")
        val _columnIndexOfCoverageB: Int = getColumnIndexOrThrow(_stmt, "coverage_b")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MutableList<AudioMatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AudioMatchEntity
          val _tmpTrackIdA: Long
          _tmpTrackIdA = _stmt.getLong(_columnIndexOfTrackIdA)
          val _tmpTrackIdB: Long
          _tmpTrackIdB = _stmt.getLong(_columnIndexOfTrackIdB)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpStrength: Double
          _tmpStrength = _stmt.getDouble(_columnIndexOfStrength)
          val _tmpCoverageA: Double
          _tmpCoverageA = _stmt.getDouble(_columnIndexOfCoverageA)
          val _tmpCoverageB: Double
          _tmpCoverageB = _stmt.getDouble(_columnIndexOfCoverageB)
          val _tmpSpeed: Double
          _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item =
              AudioMatchEntity(_tmpTrackIdA,_tmpTrackIdB,_tmpVersion,_tmpStrength,_tmpCoverageA,_tmpCoverageB,_tmpSpeed,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMatchesOf(trackId: Long): Unit {
    // Binding the same id to both placeholders removes every pair in which the track appears on
    // either side. For example, id 7 deletes both (7, 3) and (3, 7).
    val _sql: String = "DELETE FROM audio_matches WHERE track_id_a = ? OR track_id_b = ?"
    // Runs as a write inside a transaction, like the upserts.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId)
        // A single step executes the DELETE, which returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The empty list means this DAO needs no type converters; every column maps directly to a
     * basic SQLite type.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * The empty list means this DAO requires no auto-migration specs.
     */
    public fun getRequiredAutoMigrationSpecs(): List<KClass<out AutoMigrationSpec>> = emptyList()
  }
}
