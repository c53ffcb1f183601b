/*
 * Implements GenreDao on a Room database, where each genre is a row holding only its name. Two
 * statement adapters are built once in init: one does insert-or-ignore and one deletes by name,
 * and the write methods run them inside a transaction. Suspend reads use performSuspending to
 * prepare a statement, bind arguments, turn each row into a GenreEntity and close the statement in
 * a finally block. The two Flow methods run the same kind of query through createFlow, which
 * watches the genres table and queries again after it changes.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.RoomRawQuery
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.GenreEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class GenreDao_Impl(
  __db: RoomDatabase,
) : GenreDao {
  private val __db: RoomDatabase

  /**
   * OR IGNORE makes SQLite skip a row that would break a constraint instead of raising an error,
   * so re-inserting a conflicting genre does nothing.
   */
  private val __insertAdapterOfGenreEntity: EntityInsertAdapter<GenreEntity>

  /**
   * The match is on name alone, so deleting an entity removes every row whose name equals the
   * entity's name.
   */
  private val __deleteAdapterOfGenreEntity: EntityDeleteOrUpdateAdapter<GenreEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGenreEntity = object : EntityInsertAdapter<GenreEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `genres` (`name`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: GenreEntity) {
        statement.bindText(1, entity.name)
      }
    }
    this.__deleteAdapterOfGenreEntity = object : EntityDeleteOrUpdateAdapter<GenreEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `genres` WHERE `name` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GenreEntity) {
        statement.bindText(1, entity.name)
      }
    }
  }

  /**
   * The two flags mark the call as a write (not read-only) that runs inside a transaction.
   */
  public override suspend fun insertGenre(genre: GenreEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGenreEntity.insert(_connection, genre)
  }

  /**
   * The whole list goes in within one transaction. A conflicting row is skipped by OR IGNORE, and
   * any other error rolls back the whole batch.
   */
  public override suspend fun insertAllGenres(genres: List<GenreEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGenreEntity.insert(_connection, genres)
  }

  public override suspend fun deleteGenre(genre: GenreEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfGenreEntity.handle(_connection, genre)
  }

  /**
   * The genres table is the only one watched, so changes to other tables don't make this flow
   * emit.
   */
  public override fun getAllGenres(): Flow<List<GenreEntity>> {
    val _sql: String = "SELECT * FROM genres ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("genres")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The column index is looked up once before the loop and throws if the result has no name
        // column.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<GenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GenreEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = GenreEntity(_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot, read-only copy of getAllGenres without a transaction, for callers that
   * need the current list rather than a stream.
   */
  public override suspend fun getAllNow(): List<GenreEntity> {
    val _sql: String = "SELECT * FROM genres ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<GenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GenreEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = GenreEntity(_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages follow name order. For example, limit 50 and offset 100 skip the first 100 names and
   * return names 101 to 150. Pages stay consistent only if the table doesn't change between calls.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<GenreEntity> {
    val _sql: String = "SELECT * FROM genres ORDER BY name ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<GenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GenreEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = GenreEntity(_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The IN list gets one placeholder per id. For example, three ids build "rowid IN (?,?,?)",
   * which are bound at indexes 1 to 3 in list order. The SQL has no ORDER BY, so the rows need not
   * come back in the order of rowIds.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<GenreEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM genres WHERE rowid IN (")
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
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<GenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: GenreEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item_1 = GenreEntity(_tmpName)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) returns a single row even for an empty table, so the 0L branch runs only if stepping
   * yields no row at all.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM genres"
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

  /**
   * Despite the method name, rows are ranked alphabetically by name, and at most limit of them are
   * returned.
   */
  public override fun observeTopGenres(limit: Int): Flow<List<GenreEntity>> {
    val _sql: String = "SELECT * FROM genres ORDER BY name ASC LIMIT ?"
    return createFlow(__db, false, arrayOf("genres")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<GenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GenreEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = GenreEntity(_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL and its bindings come from the caller, so the result columns aren't known ahead of
   * time. Each row is therefore mapped through toGenreEntity, which looks up the name column by
   * name.
   */
  public override suspend fun getGenresRaw(query: RoomRawQuery): List<GenreEntity> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query's binding function fills the placeholders before the first step.
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<GenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GenreEntity
          _item = _stmt.toGenreEntity()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getColumnIndex returns -1 when the column is absent, and check turns that into an
   * IllegalStateException because name cannot be null.
   */
  private fun SQLiteStatement.toGenreEntity(): GenreEntity {
    val _columnIndexOfName: Int = getColumnIndex(this, "name")
    check(_columnIndexOfName != -1) {
      "Missing column 'name' for a NON-NULL value, column not found in result."
    }
    val _tmpName: String
    _tmpName = getText(_columnIndexOfName)
    return GenreEntity(_tmpName)
  }

  public companion object {
    /**
     * Both lists are empty, so this DAO needs no type converters for its columns or return types.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
