/*
 * Implements ArtistDao on a Room database by mapping rows of the artists table to ArtistEntity
 * through their name column. Writes go through two statement adapters inside write transactions
 * opened by performSuspending. One-shot reads run on a read-only connection and build their
 * results row by row. Observable reads use createFlow, which runs the query again whenever the
 * artists table changes. Every query prepares a statement, binds arguments by 1-based position,
 * reads the name column, and closes the statement in a finally block so it is released even when
 * mapping throws.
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
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.ArtistEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class ArtistDao_Impl(
  private val db: RoomDatabase,
) : ArtistDao {
  private val insertAdapter: EntityInsertAdapter<ArtistEntity> = object :
      EntityInsertAdapter<ArtistEntity>() {
    // With OR IGNORE, SQLite skips a row that would break a constraint instead of raising an
    // error, so the insert methods do not fail on such rows.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `artists` (`name`) VALUES (?)"

    protected override fun bind(statement: SQLiteStatement, entity: ArtistEntity) {
      statement.bindText(1, entity.name)
    }
  }

  private val deleteAdapter: EntityDeleteOrUpdateAdapter<ArtistEntity> = object :
      EntityDeleteOrUpdateAdapter<ArtistEntity>() {
    // Rows are matched by name alone. Deleting an artist that is not stored affects zero rows and
    // raises no error, and deleteArtist discards the affected count.
    protected override fun createQuery(): String = "DELETE FROM `artists` WHERE `name` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ArtistEntity) {
      statement.bindText(1, entity.name)
    }
  }

  /**
   * The flags mean not read-only and inside a transaction, so the insert runs on a writable
   * connection.
   */
  public override suspend fun insertArtist(artist: ArtistEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, artist)
  }

  /**
   * The whole list is inserted in one transaction, so an exception rolls back rows already
   * inserted in this call. An empty list executes nothing.
   */
  public override suspend fun insertAllArtists(artists: List<ArtistEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, artists)
  }

  public override suspend fun deleteArtist(artist: ArtistEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapter.handle(_connection, artist)
  }

  public override fun getAllArtists(): Flow<List<ArtistEntity>> {
    val _sql: String = "SELECT * FROM artists ORDER BY name ASC"
    // The flow emits a fresh list on collection and again after each change to the artists table.
    // The false flag means the query is not wrapped in a transaction.
    return createFlow(db, false, arrayOf("artists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The index is looked up once before the loop, and the call fails if the result has no
        // name column.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<ArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArtistEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = ArtistEntity(_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllNow(): List<ArtistEntity> {
    val _sql: String = "SELECT * FROM artists ORDER BY name ASC"
    // The flags mean read-only and no transaction, so this runs once and returns a snapshot
    // instead of a stream.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<ArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArtistEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = ArtistEntity(_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<ArtistEntity> {
    val _sql: String = "SELECT * FROM artists ORDER BY name ASC LIMIT ? OFFSET ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments are bound in the order their placeholders appear in the SQL. For example,
        // limit 50 with offset 100 returns the 101st to 150th artists in name order.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<ArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArtistEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = ArtistEntity(_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<ArtistEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM artists WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    // One placeholder is written per id. For example, three ids give "IN (?,?,?)", which the loop
    // below fills in list order.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // There is no ORDER BY, so the result order does not follow rowIds. An id with no row is
    // skipped, and a repeated id still returns its row once.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<ArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ArtistEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item_1 = ArtistEntity(_tmpName)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM artists"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) always produces exactly one row, so the 0L branch only covers a statement that
        // yields nothing.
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
   * The rows are ordered alphabetically by name, and the LIMIT takes the first ones in that order.
   * In SQLite a negative limit means no limit, so every row is then returned.
   */
  public override fun observeTopArtists(limit: Int): Flow<List<ArtistEntity>> {
    val _sql: String = "SELECT * FROM artists ORDER BY name ASC LIMIT ?"
    return createFlow(db, false, arrayOf("artists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<ArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArtistEntity
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = ArtistEntity(_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getArtistByName(name: String): Flow<ArtistEntity?> {
    val _sql: String = "SELECT * FROM artists WHERE name = ?"
    return createFlow(db, false, arrayOf("artists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: ArtistEntity?
        if (_stmt.step()) {
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _result = ArtistEntity(_tmpName)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getArtistsRaw(query: RoomRawQuery): List<ArtistEntity> {
    val _sql: String = query.sql
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The caller's binding function fills its own placeholders before stepping. Each row is
        // then mapped through entityStatementConverter.
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<ArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(entityStatementConverter(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun entityStatementConverter(statement: SQLiteStatement): ArtistEntity {
    // A raw query may select any columns, so the index is found without throwing and then checked.
    // It is looked up again for every row.
    val _stmtIndexOfName: Int = getColumnIndex(statement, "name")
    if (_stmtIndexOfName == -1) {
      // This raises IllegalStateException, which propagates out of getArtistsRaw after the finally
      // block closes the statement.
      error("Missing column 'name' for a NON-NULL value, column not found in result.")
    }
    val _result: ArtistEntity
    val _tmpName: String
    _tmpName = statement.getText(_stmtIndexOfName)
    _result = ArtistEntity(_tmpName)
    return _result
  }

  /**
   * Both lists are empty because the entity maps only a text column, which needs no type
   * converter.
   */
  public companion object {
    public val requiredColumnConverters: List<KClass<*>>
      get() = emptyList()

    public val requiredDaoReturnTypeConverters: List<KClass<*>>
      get() = emptyList()
  }
}
