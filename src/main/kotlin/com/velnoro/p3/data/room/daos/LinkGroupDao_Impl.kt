/*
 * Implements LinkGroupDao for the `link_groups` table on top of a RoomDatabase, mapping rows with
 * `id`, `uuid` and `name` columns to LinkGroupEntity and back. Inserts and updates go through two
 * adapters built once in the init block and reused for every call. Reads prepare their SQL, bind
 * arguments, step through the results and close the statement in a finally block. Every call runs
 * inside performSuspending: writes ask for a writable transaction, reads for a read-only
 * connection without one.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.LinkGroupEntity

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class LinkGroupDao_Impl(
  __db: RoomDatabase,
) : LinkGroupDao {
  private val __db: RoomDatabase

  /**
   * Runs the INSERT for insert(). Its SQL passes the id through nullif, so an entity whose id is 0
   * is inserted with a NULL id, while any other id is written as given.
   */
  private val __insertAdapterOfLinkGroupEntity: EntityInsertAdapter<LinkGroupEntity>

  /**
   * Runs the UPDATE for update(). The id is bound twice: once as the new value, once in the WHERE
   * clause that picks the row to change.
   */
  private val __updateAdapterOfLinkGroupEntity: EntityDeleteOrUpdateAdapter<LinkGroupEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLinkGroupEntity = object : EntityInsertAdapter<LinkGroupEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `link_groups` (`id`,`uuid`,`name`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LinkGroupEntity) {
        // Bind indexes are 1-based and follow the column order in createQuery: id, uuid, name.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindText(3, entity.name)
      }
    }
    this.__updateAdapterOfLinkGroupEntity = object : EntityDeleteOrUpdateAdapter<LinkGroupEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `link_groups` SET `id` = ?,`uuid` = ?,`name` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LinkGroupEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.uuid)
        statement.bindText(3, entity.name)
        // The fourth placeholder is the WHERE id, so the row is matched by the entity's current
        // id. If no row has that id, nothing changes.
        statement.bindLong(4, entity.id)
      }
    }
  }

  /**
   * Returns the id that insertAndReturnId reports for the new row. OR ABORT makes a constraint
   * violation fail this statement instead of replacing an existing row.
   */
  public override suspend fun insert(group: LinkGroupEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLinkGroupEntity.insertAndReturnId(_connection, group)
  }

  /**
   * Returns how many rows the update changed: 1 when a row with the entity's id exists, 0 when
   * none does.
   */
  public override suspend fun update(group: LinkGroupEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLinkGroupEntity.handleAndReturnChanges(_connection, group)
  }

  public override suspend fun getById(id: Long): LinkGroupEntity? {
    val _sql: String = "SELECT * FROM link_groups WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // SELECT * leaves the column order to the table, so each index is looked up by name.
        // getColumnIndexOrThrow throws if a column is absent, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: LinkGroupEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _result = LinkGroupEntity(_tmpId,_tmpUuid,_tmpName)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByUuid(uuid: String): LinkGroupEntity? {
    val _sql: String = "SELECT * FROM link_groups WHERE uuid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: LinkGroupEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _result = LinkGroupEntity(_tmpId,_tmpUuid,_tmpName)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<LinkGroupEntity> {
    val _sql: String = "SELECT * FROM link_groups ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<LinkGroupEntity> = mutableListOf()
        // Adds one entity per row in ascending id order. An empty table gives an empty list.
        while (_stmt.step()) {
          val _item: LinkGroupEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = LinkGroupEntity(_tmpId,_tmpUuid,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<LinkGroupEntity> {
    // Ordering by id keeps pages stable across calls. For example, limit 50 with offset 100
    // returns the 101st through 150th rows by id.
    val _sql: String = "SELECT * FROM link_groups ORDER BY id ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Both Ints are widened to Long because SQLite binds integers as 64-bit values.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<LinkGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LinkGroupEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = LinkGroupEntity(_tmpId,_tmpUuid,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<LinkGroupEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // Filters on rowid, not on the id column. The results carry no ORDER BY, so their order need
    // not follow rowIds, and a rowid listed twice still matches its row only once.
    _stringBuilder.append("SELECT * FROM link_groups WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    // Writes one placeholder per list element, so three ids give "IN (?,?,?)". The loop below must
    // bind exactly that many values.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order to placeholders 1 through rowIds.size.
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<LinkGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: LinkGroupEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item_1 = LinkGroupEntity(_tmpId,_tmpUuid,_tmpName)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM link_groups"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) yields one row even for an empty table, so the 0L branch only covers a
        // statement that returns no row.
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

  public override suspend fun delete(id: Long): Int {
    val _sql: String = "DELETE FROM link_groups WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // The statement has to be stepped before the change count is read. getTotalChangedRows
        // then reports the rows this DELETE removed on the same connection: 1 for an existing id,
        // 0 otherwise.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column maps to a Long or String, so no type converters are
   * needed.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
