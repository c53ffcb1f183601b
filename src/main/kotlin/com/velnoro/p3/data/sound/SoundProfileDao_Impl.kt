/*
 * Stores and reads per-track sound profiles in the `sound_profiles` table through a Room database.
 * Writes go through one prepared insert adapter that maps every entity field to a bound parameter.
 * Reads prepare SQL on a connection that Room hands to the block, step through the rows and build
 * result objects column by column. `vectors` and `states` filter by model version. `get` looks up
 * one track by id.
 */
package com.velnoro.p3.data.sound

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SoundProfileDao_Impl(
  __db: RoomDatabase,
) : SoundProfileDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSoundProfileEntity: EntityInsertAdapter<SoundProfileEntity>
  init {
    this.__db = __db
    // `INSERT OR REPLACE` makes `upsert` overwrite: when a new row clashes with an existing row's
    // unique key, SQLite deletes the old row and inserts the new one. It does not merge the two
    // rows.
    this.__insertAdapterOfSoundProfileEntity = object : EntityInsertAdapter<SoundProfileEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sound_profiles` (`track_id`,`model_version`,`audio_kind`,`vector`,`patch_count`,`updated_at_epoch_ms`,`failure_count`,`last_failure`) VALUES (?,?,?,?,?,?,?,?)"

      // The parameter positions 1 to 8 follow the column list in `createQuery`, so reordering
      // either one without the other puts values into the wrong columns. Each nullable field is
      // checked first and bound as SQL NULL when it is null.
      protected override fun bind(statement: SQLiteStatement, entity: SoundProfileEntity) {
        statement.bindLong(1, entity.trackId)
        statement.bindText(2, entity.modelVersion)
        val _tmpAudioKind: String? = entity.audioKind
        if (_tmpAudioKind == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAudioKind)
        }
        val _tmpVector: ByteArray? = entity.vector
        if (_tmpVector == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpVector)
        }
        // Int counts are widened to Long because the statement only binds 64-bit integers. `get`
        // narrows them back with `toInt()`.
        statement.bindLong(5, entity.patchCount.toLong())
        statement.bindLong(6, entity.updatedAtEpochMs)
        statement.bindLong(7, entity.failureCount.toLong())
        val _tmpLastFailure: String? = entity.lastFailure
        if (_tmpLastFailure == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastFailure)
        }
      }
    }
  }

  /**
   * The flags select a writable connection (not read-only) and wrap the insert in a transaction.
   */
  public override suspend fun upsert(entity: SoundProfileEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSoundProfileEntity.insert(_connection, entity)
  }

  /**
   * The flags select a read-only connection with no transaction. The `vector IS NOT NULL` filter
   * is what makes reading column 1 into a non-null `ByteArray` sound.
   */
  public override suspend fun vectors(modelVersion: String): List<SoundVectorRow> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT track_id, vector FROM sound_profiles WHERE model_version = ? AND vector IS NOT NULL"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, modelVersion)
      val _result: MutableList<SoundVectorRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: SoundVectorRow
        val _tmpTrackId: Long
        _tmpTrackId = _stmt.getLong(0)
        val _tmpVector: ByteArray
        _tmpVector = _stmt.getBlob(1)
        _item = SoundVectorRow(_tmpTrackId,_tmpVector)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Rows with a null vector are kept here, unlike in `vectors`. The `analyzed` flag is computed by
   * SQLite as 1 or 0 from whether the vector is present.
   */
  public override suspend fun states(modelVersion: String): List<SoundAnalysisStateRow> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT track_id, vector IS NOT NULL AS analyzed, audio_kind, failure_count FROM sound_profiles
        |        WHERE model_version = ?
        |        
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, modelVersion)
      val _result: MutableList<SoundAnalysisStateRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: SoundAnalysisStateRow
        val _tmpTrackId: Long
        _tmpTrackId = _stmt.getLong(0)
        val _tmpAnalyzed: Boolean
        val _tmp: Int
        // The SQL comparison yields an integer. For example, a row with a stored vector gives 1,
        // which becomes `true`, and a row without one gives 0, which becomes `false`.
        _tmp = _stmt.getLong(1).toInt()
        _tmpAnalyzed = _tmp != 0
        val _tmpAudioKind: String?
        if (_stmt.isNull(2)) {
          _tmpAudioKind = null
        } else {
          _tmpAudioKind = _stmt.getText(2)
        }
        val _tmpFailureCount: Int
        _tmpFailureCount = _stmt.getLong(3).toInt()
        _item = SoundAnalysisStateRow(_tmpTrackId,_tmpAnalyzed,_tmpAudioKind,_tmpFailureCount)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * `SELECT *` leaves the column order to the table, so each index is resolved by name. A missing
   * column makes `getColumnIndexOrThrow` throw.
   */
  public override suspend fun `get`(trackId: Long): SoundProfileEntity? = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM sound_profiles WHERE track_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
      val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
      val _columnIndexOfAudioKind: Int = getColumnIndexOrThrow(_stmt, "audio_kind")
      val _columnIndexOfVector: Int = getColumnIndexOrThrow(_stmt, "vector")
      val _columnIndexOfPatchCount: Int = getColumnIndexOrThrow(_stmt, "patch_count")
      val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
      val _columnIndexOfFailureCount: Int = getColumnIndexOrThrow(_stmt, "failure_count")
      val _columnIndexOfLastFailure: Int = getColumnIndexOrThrow(_stmt, "last_failure")
      val _result: SoundProfileEntity?
      if (_stmt.step()) {
        val _tmpTrackId: Long
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
        val _tmpModelVersion: String
        _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion)
        val _tmpAudioKind: String?
        if (_stmt.isNull(_columnIndexOfAudioKind)) {
          _tmpAudioKind = null
        } else {
          _tmpAudioKind = _stmt.getText(_columnIndexOfAudioKind)
        }
        val _tmpVector: ByteArray?
        if (_stmt.isNull(_columnIndexOfVector)) {
          _tmpVector = null
        } else {
          _tmpVector = _stmt.getBlob(_columnIndexOfVector)
        }
        val _tmpPatchCount: Int
        // Narrowing back to Int drops the high bits of any stored value outside the Int range.
        _tmpPatchCount = _stmt.getLong(_columnIndexOfPatchCount).toInt()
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
        _result = SoundProfileEntity(_tmpTrackId,_tmpModelVersion,_tmpAudioKind,_tmpVector,_tmpPatchCount,_tmpUpdatedAtEpochMs,_tmpFailureCount,_tmpLastFailure)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Both lists are empty, so this DAO declares no type converters and no dependencies to the
   * database.
   */
  public companion object {
    public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()

    public fun getDependencies(): List<KClass<*>> = emptyList()
  }
}
