/*
 * Implements SourceInstanceDao against a RoomDatabase. Each method prepares SQL for
 * source_instances or one of its dependent tables, binds its arguments through one shared
 * Converters instance and runs it on a connection from performSuspending; observed queries use
 * createFlow instead. Whole-entity inserts and updates go through two adapter objects whose bind
 * routines map entity fields to numbered placeholders in a fixed column order. Deletes go through
 * a third adapter. The interface's two default bodies, insert and updateSourceInstanceAndType, are
 * run through performInTransactionSuspending, so every statement they issue shares one
 * transaction.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * Holds the database handle, the converters and three entity adapters. Query methods written out
 * here close their prepared statement in a finally block, so a failing bind or step still releases
 * it.
 */
@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class SourceInstanceDao_Impl(
  __db: RoomDatabase,
) : SourceInstanceDao {
  /**
   * Assigned once in init from the constructor argument; every method reaches the database through
   * it.
   */
  internal val __db: RoomDatabase

  /**
   * One instance is built here rather than received from the database, and it is shared by both
   * adapters and all query methods for enum-to-string and Instant-to-Long mapping.
   */
  internal val __converters: Converters = Converters()

  /**
   * INSERT OR ABORT makes a constraint conflict throw instead of replacing the row. nullif(?, 0)
   * turns an id of 0 into NULL, so an entity with id 0 gets a new id from SQLite when id is the
   * rowid alias. An entity with id 7 is inserted as 7, and the insert aborts if 7 already exists.
   */
  private val __insertAdapterOfSourceInstanceEntity: EntityInsertAdapter<SourceInstanceEntity> = object : EntityInsertAdapter<SourceInstanceEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `source_instances` (`id`,`type`,`sync_key`,`status`,`name`,`root_path`,`updated_at`,`pending_changes`,`last_successful_sync_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    // Placeholder numbers must follow the column list in createQuery, from 1 for id to 9 for
    // last_successful_sync_at. Reordering either one without the other writes values into the
    // wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: SourceInstanceEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, __converters.fromSourceEnumToString(entity.type))
      statement.bindText(3, entity.syncKey)
      statement.bindText(4, __converters.fromSourceStatusEntityToString(entity.status))
      // Nullable text fields are bound as explicit NULLs, because bindText takes a non-null
      // string.
      if (entity.name == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, entity.name)
      }
      if (entity.rootPath == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, entity.rootPath)
      }
      // Each timestamp goes through instantToLong, and a null result is stored as NULL rather than
      // as a number.
      val _tmp_2871: Long? = __converters.instantToLong(entity.updatedAt)
      if (_tmp_2871 == null) { statement.bindNull(7) } else { statement.bindLong(7, _tmp_2871) }
      // pendingChanges is an Int, widened to Long for bindLong.
      statement.bindLong(8, entity.pendingChanges.toLong())
      val _tmp_27032: Long? = __converters.instantToLong(entity.lastSuccessfulSyncAt)
      if (_tmp_27032 == null) { statement.bindNull(9) } else { statement.bindLong(9, _tmp_27032) }
    }
  }

  /**
   * Writes all nine columns of the row whose id matches. The SET list reuses the same order as the
   * insert adapter, and placeholder 10 feeds the WHERE clause.
   */
  private val __updateAdapterOfSourceInstanceEntity: EntityDeleteOrUpdateAdapter<SourceInstanceEntity> = object : EntityDeleteOrUpdateAdapter<SourceInstanceEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `source_instances` SET `id` = ?,`type` = ?,`sync_key` = ?,`status` = ?,`name` = ?,`root_path` = ?,`updated_at` = ?,`pending_changes` = ?,`last_successful_sync_at` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SourceInstanceEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, __converters.fromSourceEnumToString(entity.type))
      statement.bindText(3, entity.syncKey)
      statement.bindText(4, __converters.fromSourceStatusEntityToString(entity.status))
      if (entity.name == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, entity.name)
      }
      if (entity.rootPath == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, entity.rootPath)
      }
      val _tmp_2871: Long? = __converters.instantToLong(entity.updatedAt)
      if (_tmp_2871 == null) { statement.bindNull(7) } else { statement.bindLong(7, _tmp_2871) }
      statement.bindLong(8, entity.pendingChanges.toLong())
      val _tmp_27032: Long? = __converters.instantToLong(entity.lastSuccessfulSyncAt)
      if (_tmp_27032 == null) { statement.bindNull(9) } else { statement.bindLong(9, _tmp_27032) }
      // Placeholder 10 binds the same entity.id as placeholder 1, so an update never moves a row
      // to another id. An id with no row changes nothing and raises no error.
      statement.bindLong(10, entity.id)
    }
  }

  /**
   * Used only by delete; the row it matches depends on SourceInstanceDeleteAdapter.
   */
  private val __deleteAdapterOfSourceInstanceEntity: EntityDeleteOrUpdateAdapter<SourceInstanceEntity> = SourceInstanceDeleteAdapter()

  init {
    this.__db = __db
  }

  /**
   * The read is passed the connection, SQL and id through readSourceInstanceById; a missing id
   * yields null per the declared nullable return.
   */
  public override suspend fun getById(id: Long): SourceInstanceEntity? {
    val _sql: String = "SELECT * FROM source_instances WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      readSourceInstanceById(this, _connection, _sql, id)
    }
  }

  /**
   * The LIMIT 1 clause makes duplicate sync keys return a single row rather than fail.
   */
  public override suspend fun getBySyncKey(syncKey: String): SourceInstanceEntity? {
    val _sql: String = "SELECT * FROM source_instances WHERE sync_key = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readSourceInstanceBySyncKey(this, _connection, _sql, syncKey)
    }
  }

  /**
   * createFlow watches the table named in the array, so the query runs again after writes to
   * source_instances. Writes that touch only other tables do not re-run it.
   */
  public override fun observeById(id: Long): Flow<SourceInstanceEntity?> {
    val _sql: String = "SELECT * FROM source_instances WHERE id = ?"
    return createFlow(__db, false, arrayOf("source_instances")) { _connection ->
      observeByIdQuery(_sql, id, _connection)
    }
  }

  /**
   * The type is handed to getByTypeQuery as an enum; turning it into the stored text happens
   * there.
   */
  public override suspend fun getByType(type: SourceTypeEntity): List<SourceInstanceEntity> {
    val _sql: String = "SELECT * FROM source_instances WHERE type = ?"
    return performSuspending(__db, true, false) { _connection ->
      getByTypeQuery(_connection, _sql, this, type)
    }
  }

  /**
   * Same table-based re-run rule as observeById, applied to the per-type list.
   */
  public override fun observeByType(type: SourceTypeEntity): Flow<List<SourceInstanceEntity>> {
    val _sql: String = "SELECT * FROM source_instances WHERE type = ?"
    return createFlow(__db, false, arrayOf("source_instances")) { _connection ->
      observeByTypeQuery(_sql, type, _connection)
    }
  }

  /**
   * Returns every row with no ORDER BY, so row order is not fixed.
   */
  public override suspend fun getAll(): List<SourceInstanceEntity> {
    val _sql: String = "SELECT * FROM source_instances"
    return performSuspending(__db, true, false) { _connection ->
      readAllSourceInstances(this, _connection, _sql)
    }
  }

  /**
   * The interface uses one named :id, but here the text has eleven positional placeholders: one
   * per table, plus a second for tag_source_id. hasLibraryRowsQuery must bind the same id to all
   * eleven.
   */
  public override suspend fun hasLibraryRows(id: Long): Boolean {
    val _sql: String = """
        SELECT EXISTS(SELECT 1 FROM source_tracks WHERE source_id = ?)
            OR EXISTS(SELECT 1 FROM tags WHERE source_id = ?)
            OR EXISTS(SELECT 1 FROM library_folders WHERE source_id = ?)
            OR EXISTS(SELECT 1 FROM album_sources WHERE source_id = ?)
            OR EXISTS(SELECT 1 FROM snapshots WHERE source_id = ?)
            OR EXISTS(SELECT 1 FROM source_default_tags WHERE source_id = ? OR tag_source_id = ?)
            OR EXISTS(SELECT 1 FROM source_track_tags WHERE source_id = ?)
            OR EXISTS(SELECT 1 FROM source_track_playlist_positions WHERE source_id = ?)
            OR EXISTS(SELECT 1 FROM entity_metadata WHERE source_id = ?)
            OR EXISTS(SELECT 1 FROM visibility_overrides WHERE source_id = ?)
    """
    return performSuspending(__db, true, false) { _connection ->
      hasLibraryRowsQuery(_connection, _sql, id)
    }
  }

  /**
   * Rows come in ascending id order. For example, limit 50 with offset 100 returns the 101st to
   * 150th rows. Inserts or deletes between calls shift which rows later pages hold.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceInstanceEntity> {
    val _sql: String = "SELECT * FROM source_instances ORDER BY id ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      getPagedForCollectionBackupQuery(_connection, _sql, limit, offset, this)
    }
  }

  /**
   * The IN list is rebuilt on every call because its length follows the argument.
   * appendPlaceholders adds one placeholder per element, so three row ids give "IN (?,?,?)".
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceInstanceEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_instances WHERE rowid IN (")
    val _inputSizeRowIds47: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSizeRowIds47)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      readSourceInstancesByRowIds(this, _connection, _sql, rowIds)
    }
  }

  /**
   * COUNT(*) always returns one row, so the 0L branch is reached only if step finds no row at all.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM source_instances"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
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
   * Emits the full table again after each write to source_instances, with no ORDER BY on the rows.
   */
  public override fun observeAll(): Flow<List<SourceInstanceEntity>> {
    val _sql: String = "SELECT * FROM source_instances"
    return createFlow(__db, false, arrayOf("source_instances")) { _connection ->
      observeAllQuery(_sql, _connection)
    }
  }

  /**
   * The entity is bound exactly as given, including its syncKey. insertAndReturnId returns the
   * rowid of the inserted row, and an ABORT conflict propagates as an exception.
   */
  public override suspend fun insertRaw(instance: SourceInstanceEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSourceInstanceEntity.insertAndReturnId(_connection, instance)
    _result
  }

  /**
   * The super call runs the interface's default body, which derives the sync key and then calls
   * insertRaw. Wrapping it here puts both steps inside one transaction.
   */
  public override suspend fun insert(instance: SourceInstanceEntity): Long = performInTransactionSuspending(__db) {
    super@SourceInstanceDao_Impl.insert(instance)
  }

  /**
   * handle runs the update adapter for this one entity. The count of changed rows is not returned,
   * so a missing row goes unnoticed.
   */
  public override suspend fun update(instance: SourceInstanceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSourceInstanceEntity.handle(_connection, instance)
  }

  /**
   * Arguments are bound in placeholder order: status, then updatedAt, then id. A null Instant
   * converts to null and is bound as NULL.
   */
  public override suspend fun updateStatusAndDate(id: Long, status: SourceStatusEntity, updatedAt: Instant?): Unit {
    val _sql: String = "UPDATE source_instances SET status = ?, updated_at = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceStatusEntityToString(status))
        _argIndex++
        val _tmp_6453: Long? = __converters.instantToLong(updatedAt)
        if (_tmp_6453 == null) { _stmt.bindNull(_argIndex) } else { _stmt.bindLong(_argIndex, _tmp_6453) }
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The completedAt conversion and binding are done by markLastSuccessfulSyncQuery, which receives
   * this DAO for its converters.
   */
  public override suspend fun markLastSuccessfulSync(id: Long, completedAt: Instant): Unit {
    val _sql: String = "UPDATE source_instances SET last_successful_sync_at = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      markLastSuccessfulSyncQuery(_connection, _sql, this, completedAt, id)
    }
  }

  /**
   * pendingChanges is written as given; no range is checked here.
   */
  public override suspend fun setPendingChanges(id: Long, pendingChanges: Int): Unit {
    val _sql: String = "UPDATE source_instances SET pending_changes = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      setPendingChangesQuery(_sql, pendingChanges, id, _connection)
    }
  }

  /**
   * The row to remove is chosen by the delete adapter from the entity; a row that is already gone
   * leaves the table unchanged.
   */
  public override suspend fun delete(instance: SourceInstanceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSourceInstanceEntity.handle(_connection, instance)
  }

  /**
   * An id with no row deletes nothing and does not throw.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM source_instances WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The interface body issues up to twelve retype statements and one row update. Running it inside
   * performInTransactionSuspending is what gives that body its single transaction.
   */
  public override suspend fun updateSourceInstanceAndType(instance: SourceInstanceEntity, oldType: SourceTypeEntity): Unit = performInTransactionSuspending(__db) {
    super@SourceInstanceDao_Impl.updateSourceInstanceAndType(instance, oldType)
  }

  /**
   * Delete helpers bind the id first and the type second, matching "source_id = ? AND source_type
   * = ?". Swapping the two binds would compare the id with the type column.
   */
  public override suspend fun deleteTrackSourcesForInstanceWithType(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "DELETE FROM source_tracks WHERE source_id = ? AND source_type = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Update helpers bind in the reverse order, type then id, because SET comes before WHERE in
   * their SQL.
   */
  public override suspend fun updateTrackSourcesTypeForInstance(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "UPDATE source_tracks SET source_type = ? WHERE source_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * In tags, the type lives in the tag_source column.
   */
  public override suspend fun deleteTagsForInstanceWithType(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "DELETE FROM tags WHERE source_id = ? AND tag_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTagsTypeForInstance(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "UPDATE tags SET tag_source = ? WHERE source_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * source_track_tags also keeps the type in tag_source.
   */
  public override suspend fun deleteTrackTagsForInstanceWithType(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "DELETE FROM source_track_tags WHERE source_id = ? AND tag_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTrackTagsTypeForInstance(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "UPDATE source_track_tags SET tag_source = ? WHERE source_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The playlist positions table stores its type in a column named tag_source, the same name the
   * tag tables use.
   */
  public override suspend fun deleteTrackPlaylistPositionsForInstanceWithType(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "DELETE FROM source_track_playlist_positions WHERE source_id = ? AND tag_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes every position row of this instance, whatever type it held before.
   */
  public override suspend fun updateTrackPlaylistPositionsTypeForInstance(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "UPDATE source_track_playlist_positions SET tag_source = ? WHERE source_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * album_sources keeps the type in album_source, so these two helpers differ in column name from
   * the others.
   */
  public override suspend fun deleteAlbumSourcesForInstanceWithType(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "DELETE FROM album_sources WHERE source_id = ? AND album_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The binding order for this statement follows the helper; it must put the type first and the id
   * second, to match the SQL.
   */
  public override suspend fun updateAlbumSourcesTypeForInstance(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "UPDATE album_sources SET album_source = ? WHERE source_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      updateAlbumSourcesTypeForInstanceQuery(_sql, newType, id, _connection)
    }
  }

  /**
   * Removes the stats rows that already carry the new type, so the update below does not set them
   * beside older rows of the same type.
   */
  public override suspend fun deleteTagUsageStatsForInstanceWithType(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "DELETE FROM tag_usage_stats WHERE source_id = ? AND tag_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Retypes every remaining tag_usage_stats row of this instance.
   */
  public override suspend fun updateTagUsageStatsTypeForInstance(id: Long, newType: SourceTypeEntity): Unit {
    val _sql: String = "UPDATE tag_usage_stats SET tag_source = ? WHERE source_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(newType))
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Nothing is bound. The type names and status strings are literals in the SQL, and the statement
   * updates every matching row of every instance in one pass.
   */
  public override suspend fun markExternalSourcesUnauthorised(): Unit {
    val _sql: String = """
        UPDATE source_instances 
        SET status = 'Unauthorised' 
        WHERE type IN ('Spotify', 'Tidal', 'YouTube', 'Soundcloud', 'Discogs', 'Bandcamp', 'Rekordbox')
          AND status != 'Disabled'
    """
    return performSuspending(__db, false, true) { _connection ->
      markExternalSourcesUnauthorisedQuery(_connection, _sql)
    }
  }

  /**
   * Both lists are empty; the converters used above come from the directly constructed
   * __converters field.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
