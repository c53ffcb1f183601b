package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.AlbumMergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room3.RoomProcessor"])
@Suppress(names = ["unchecked", "RedundantVisibilityModifier", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AlbumMergeSuggestionDao_Impl(
  __db: RoomDatabase,
) : AlbumMergeSuggestionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAlbumMergeSuggestionEntity: EntityInsertAdapter<AlbumMergeSuggestionEntity>

  private val __converters: Converters = Converters()

  init {
    this.__db = __db
    this.__insertAdapterOfAlbumMergeSuggestionEntity = object : EntityInsertAdapter<AlbumMergeSuggestionEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `album_merge_suggestions` (`id`,`album_id_a`,`album_id_b`,`score`,`status`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AlbumMergeSuggestionEntity) {
        statement.bindLong(index = 1, value = entity.id)
        statement.bindLong(index = 2, value = entity.albumIdA)
        statement.bindLong(index = 3, value = entity.albumIdB)
        statement.bindDouble(index = 4, value = entity.score)
        statement.bindText(index = 5, value = __converters.fromMergeSuggestionStatusToString(entity.status))
        statement.bindLong(index = 6, value = entity.createdAt)
        statement.bindLong(index = 7, value = entity.updatedAt)
      }
    }
  }

  public override suspend fun insert(entity: AlbumMergeSuggestionEntity): Long = performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
    __insertAdapterOfAlbumMergeSuggestionEntity.insertAndReturnId(_connection, entity)
  }

  public override suspend fun getByStatus(status: MergeSuggestionStatus): List<AlbumMergeSuggestionEntity> {
    val _sql: String = "SELECT * FROM album_merge_suggestions WHERE status = ? ORDER BY score DESC"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromMergeSuggestionStatusToString(status))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumIdA: Int = getColumnIndexOrThrow(_stmt, "album_id_a")
        val _columnIndexOfAlbumIdB: Int = getColumnIndexOrThrow(_stmt, "album_id_b")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<AlbumMergeSuggestionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumMergeSuggestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAlbumIdA: Long
          _tmpAlbumIdA = _stmt.getLong(_columnIndexOfAlbumIdA)
          val _tmpAlbumIdB: Long
          _tmpAlbumIdB = _stmt.getLong(_columnIndexOfAlbumIdB)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpStatus: MergeSuggestionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.fromStringToMergeSuggestionStatus(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AlbumMergeSuggestionEntity(_tmpId,_tmpAlbumIdA,_tmpAlbumIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPending(): List<AlbumMergeSuggestionEntity> {
    val _sql: String = "SELECT * FROM album_merge_suggestions WHERE status = 'PENDING' ORDER BY score DESC"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumIdA: Int = getColumnIndexOrThrow(_stmt, "album_id_a")
        val _columnIndexOfAlbumIdB: Int = getColumnIndexOrThrow(_stmt, "album_id_b")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<AlbumMergeSuggestionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumMergeSuggestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAlbumIdA: Long
          _tmpAlbumIdA = _stmt.getLong(_columnIndexOfAlbumIdA)
          val _tmpAlbumIdB: Long
          _tmpAlbumIdB = _stmt.getLong(_columnIndexOfAlbumIdB)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpStatus: MergeSuggestionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.fromStringToMergeSuggestionStatus(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AlbumMergeSuggestionEntity(_tmpId,_tmpAlbumIdA,_tmpAlbumIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingForAlbum(albumId: Long): List<AlbumMergeSuggestionEntity> {
    val _sql: String = "SELECT * FROM album_merge_suggestions WHERE (album_id_a = ? OR album_id_b = ?) AND status = 'PENDING' ORDER BY score DESC"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, albumId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumIdA: Int = getColumnIndexOrThrow(_stmt, "album_id_a")
        val _columnIndexOfAlbumIdB: Int = getColumnIndexOrThrow(_stmt, "album_id_b")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<AlbumMergeSuggestionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumMergeSuggestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAlbumIdA: Long
          _tmpAlbumIdA = _stmt.getLong(_columnIndexOfAlbumIdA)
          val _tmpAlbumIdB: Long
          _tmpAlbumIdB = _stmt.getLong(_columnIndexOfAlbumIdB)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(_columnIndexOfScore)
          val _tmpStatus: MergeSuggestionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.fromStringToMergeSuggestionStatus(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AlbumMergeSuggestionEntity(_tmpId,_tmpAlbumIdA,_tmpAlbumIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun existsPair(albumIdA: Long, albumIdB: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM album_merge_suggestions WHERE album_id_a = ? AND album_id_b = ?"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumIdA)
        _argIndex = 2
        _stmt.bindLong(_argIndex, albumIdB)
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

  public override suspend fun isDismissed(albumIdA: Long, albumIdB: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM album_merge_suggestions WHERE album_id_a = ? AND album_id_b = ? AND status = 'DISMISSED'"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumIdA)
        _argIndex = 2
        _stmt.bindLong(_argIndex, albumIdB)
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

  public override suspend fun countPending(): Int {
    val _sql: String = "SELECT COUNT(*) FROM album_merge_suggestions WHERE status = 'PENDING'"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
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

  public override suspend fun updateStatus(
    id: Long,
    status: MergeSuggestionStatus,
    updatedAt: Long,
  ) {
    val _sql: String = "UPDATE album_merge_suggestions SET status = ?, updated_at = ? WHERE id = ?"
    return performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromMergeSuggestionStatusToString(status))
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForAlbum(albumId: Long) {
    val _sql: String = "DELETE FROM album_merge_suggestions WHERE album_id_a = ? OR album_id_b = ?"
    return performSuspending(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, albumId)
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
