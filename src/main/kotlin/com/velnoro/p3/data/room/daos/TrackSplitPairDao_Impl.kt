package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room3.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TrackSplitPairDao_Impl(
  private val __db: RoomDatabase,
) : TrackSplitPairDao {
  private val __insertAdapterOfTrackSplitPairEntity: EntityInsertAdapter<TrackSplitPairEntity> =
      object : EntityInsertAdapter<TrackSplitPairEntity>() {
        protected override fun createQuery(): String =
            "INSERT OR IGNORE INTO `track_split_pairs` (`identity_a`,`identity_b`,`created_at_ms`) VALUES (?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: TrackSplitPairEntity) {
          statement.bindText(1, entity.identityA)
          statement.bindText(2, entity.identityB)
          statement.bindLong(3, entity.createdAtMs)
        }
      }

  public override suspend fun insertAll(pairs: List<TrackSplitPairEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackSplitPairEntity.insert(_connection, pairs)
  }

  public override suspend fun getAll(): List<TrackSplitPairEntity> {
    val _sql: String = "SELECT * FROM track_split_pairs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfIdentityA: Int = getColumnIndexOrThrow(_stmt, "identity_a")
        val _columnIndexOfIdentityB: Int = getColumnIndexOrThrow(_stmt, "identity_b")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _result: MutableList<TrackSplitPairEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackSplitPairEntity
          val _tmpIdentityA: String
          _tmpIdentityA = _stmt.getText(_columnIndexOfIdentityA)
          val _tmpIdentityB: String
          _tmpIdentityB = _stmt.getText(_columnIndexOfIdentityB)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item = TrackSplitPairEntity(_tmpIdentityA,_tmpIdentityB,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int):
      List<TrackSplitPairEntity> {
    val _sql: String =
        "SELECT * FROM track_split_pairs ORDER BY identity_a ASC, identity_b ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfIdentityA: Int = getColumnIndexOrThrow(_stmt, "identity_a")
        val _columnIndexOfIdentityB: Int = getColumnIndexOrThrow(_stmt, "identity_b")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _result: MutableList<TrackSplitPairEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackSplitPairEntity
          val _tmpIdentityA: String
          _tmpIdentityA = _stmt.getText(_columnIndexOfIdentityA)
          val _tmpIdentityB: String
          _tmpIdentityB = _stmt.getText(_columnIndexOfIdentityB)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item = TrackSplitPairEntity(_tmpIdentityA,_tmpIdentityB,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>):
      List<TrackSplitPairEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM track_split_pairs WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfIdentityA: Int = getColumnIndexOrThrow(_stmt, "identity_a")
        val _columnIndexOfIdentityB: Int = getColumnIndexOrThrow(_stmt, "identity_b")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _result: MutableList<TrackSplitPairEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TrackSplitPairEntity
          val _tmpIdentityA: String
          _tmpIdentityA = _stmt.getText(_columnIndexOfIdentityA)
          val _tmpIdentityB: String
          _tmpIdentityB = _stmt.getText(_columnIndexOfIdentityB)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item_1 = TrackSplitPairEntity(_tmpIdentityA,_tmpIdentityB,_tmpCreatedAtMs)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM track_split_pairs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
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

  public override suspend fun delete(identityA: String, identityB: String): Unit {
    val _sql: String = "DELETE FROM track_split_pairs WHERE identity_a = ? AND identity_b = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, identityA)
        _argIndex = 2
        _stmt.bindText(_argIndex, identityB)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
