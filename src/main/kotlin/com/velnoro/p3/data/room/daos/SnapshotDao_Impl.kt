/*
 * Stores per-tag snapshot payloads keyed by source_id and tag_id_at_source, with several snapshots
 * allowed per pair, and reads the newest one, pages through all of them or fetches them by rowid.
 * Inserts go through an adapter that maps an id of 0 to NULL and replaces rows whose keys
 * conflict. The delete methods remove all snapshots of a pair, or all but one. replace wraps the
 * interface's default body in a transaction, so a sequence built from these methods runs
 * atomically.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.SnapshotEntity
import kotlin.reflect.KClass

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class SnapshotDao_Impl(
  __db: RoomDatabase,
) : SnapshotDao {
  internal val __db: RoomDatabase

  internal val __converters: Converters = Converters()

  /**
   * Insert adapter behind upsert. INSERT OR REPLACE means a row whose key conflicts is replaced,
   * not rejected.
   */
  private val __insertAdapterOfSnapshotEntity: EntityInsertAdapter<SnapshotEntity> = object : EntityInsertAdapter<SnapshotEntity>() {
    // nullif(?, 0) turns a snapshotId of 0 into NULL. For an integer primary key column, this lets
    // SQLite assign a fresh id to an entity that has not been saved yet.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `snapshots` (`snapshot_id`,`source_id`,`tag_id_at_source`,`payload`,`created_at`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SnapshotEntity) {
      statement.bindLong(1, entity.snapshotId)
      statement.bindLong(2, entity.sourceId)
      statement.bindText(3, entity.tagIdAtSource)
      statement.bindText(4, entity.payload)
      statement.bindLong(5, entity.createdAt)
    }
  }

  init {
    this.__db = __db
  }

  /**
   * Returns the snapshot with the highest snapshot_id for the pair, or null when the pair has
   * none.
   */
  public override suspend fun get(sourceId: Long, tagIdAtSource: String): SnapshotEntity? {
    // ORDER BY snapshot_id DESC LIMIT 1 picks the latest snapshot. For example, with ids 3 and 8
    // stored for one pair, id 8 is returned.
    val _sql: String = "SELECT * FROM snapshots WHERE source_id = ? AND tag_id_at_source = ? ORDER BY snapshot_id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        val _columnIndexOfSnapshotId: Int = getColumnIndexOrThrow(_stmt, "snapshot_id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: SnapshotEntity?
        if (_stmt.step()) {
          val _tmpSnapshotId: Long = _stmt.getLong(_columnIndexOfSnapshotId)
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPayload: String = _stmt.getText(_columnIndexOfPayload)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = SnapshotEntity(snapshotId = _tmpSnapshotId, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, payload = _tmpPayload, createdAt = _tmpCreatedAt)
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
   * Returns one page for backup in a fixed order, so consecutive offsets neither repeat nor skip
   * rows while the table is unchanged. For example, limit 100 with offset 200 returns rows 201 to
   * 300 of that order.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SnapshotEntity> {
    val _sql: String = "SELECT * FROM snapshots ORDER BY source_id ASC, tag_id_at_source ASC, snapshot_id ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, offset.toLong())
        _argIndex++
        val _columnIndexOfSnapshotId: Int = getColumnIndexOrThrow(_stmt, "snapshot_id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<SnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSnapshotId: Long = _stmt.getLong(_columnIndexOfSnapshotId)
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPayload: String = _stmt.getText(_columnIndexOfPayload)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _item: SnapshotEntity = SnapshotEntity(snapshotId = _tmpSnapshotId, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, payload = _tmpPayload, createdAt = _tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the snapshots whose rowid is in rowIds. The rows come back in the database's order,
   * not in list order, and a repeated id still yields only one row.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SnapshotEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM snapshots WHERE rowid IN (")
    val _inputSizeRowIds40: Int = rowIds.size
    // Adds one "?" per id, so the number of placeholders always equals the number of binds in the
    // loop below. An empty list gives "IN ()", which SQLite accepts and which matches no rows.
    appendPlaceholders(_stringBuilder, _inputSizeRowIds40)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds start at index 1 and follow list order, one per placeholder.
        for (_item in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfSnapshotId: Int = getColumnIndexOrThrow(_stmt, "snapshot_id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<SnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSnapshotId: Long = _stmt.getLong(_columnIndexOfSnapshotId)
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPayload: String = _stmt.getText(_columnIndexOfPayload)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _item: SnapshotEntity = SnapshotEntity(snapshotId = _tmpSnapshotId, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, payload = _tmpPayload, createdAt = _tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the total number of snapshot rows; COUNT(*) yields 0 on an empty table.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM snapshots"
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
   * Returns the rowid of the inserted or replacing row, as reported by insertAndReturnId.
   */
  public override suspend fun upsert(entity: SnapshotEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSnapshotEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Lists each distinct tag id that has at least one snapshot for sourceId; the order is whatever
   * SQLite returns.
   */
  public override suspend fun getAllIdsForSource(sourceId: Long): List<String> {
    val _sql: String = "SELECT DISTINCT tag_id_at_source FROM snapshots WHERE source_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every snapshot of the pair, whichever snapshot_id it has.
   */
  public override suspend fun delete(sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = "DELETE FROM snapshots WHERE source_id = ? AND tag_id_at_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only the snapshot with keepSnapshotId for the pair and deletes the rest. If
   * keepSnapshotId matches none of them, every snapshot of the pair is deleted.
   */
  public override suspend fun deleteExcept(sourceId: Long, tagIdAtSource: String, keepSnapshotId: Long): Unit {
    val _sql: String = "DELETE FROM snapshots WHERE source_id = ? AND tag_id_at_source = ? AND snapshot_id != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.bindLong(_argIndex, keepSnapshotId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the default replace body in one transaction and returns the Long that body produces.
   */
  public override suspend fun replace(entity: SnapshotEntity): Long = performInTransactionSuspending(__db) {
    super@SnapshotDao_Impl.replace(entity)
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
