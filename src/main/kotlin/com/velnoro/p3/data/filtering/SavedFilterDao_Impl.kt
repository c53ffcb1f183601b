/*
 * Maps rows of the saved_filters SQLite table to and from SavedFilterEntity objects for
 * SavedFilterDao, using Room's connection helpers. Three statement adapters built once in init
 * carry the writes, and each binds the seven entity fields to positional parameters in the same
 * column order. The read methods prepare a statement, bind arguments, resolve column indexes by
 * name, step through the rows and rebuild each entity field by field. One-shot calls run through
 * performSuspending, with writes inside a transaction, while the observe methods wrap the same
 * reads in Flows that re-run when saved_filters changes. Every prepared statement is closed in a
 * finally block, so a read or bind that throws still releases it.
 */
package com.velnoro.p3.data.filtering

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SavedFilterDao_Impl(
  private val `db`: RoomDatabase,
) : SavedFilterDao {
  /**
   * Plain insert used by saveFilter. Its OR ABORT clause turns any constraint conflict into an
   * exception and leaves the table untouched.
   */
  private val insertAdapter: EntityInsertAdapter<SavedFilterEntity>

  /**
   * Insert used by upsertFilter. On a conflict, SQLite deletes the clashing row and writes the new
   * one, so this call succeeds where saveFilter would throw.
   */
  private val insertOrReplaceAdapter: EntityInsertAdapter<SavedFilterEntity>

  /**
   * Update used by updateFilter, which finds the row to change by the entity's id.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<SavedFilterEntity>
  /**
   * All three adapters are assigned once per DAO instance and reused on every call. Only their SQL
   * text and bind count differ.
   */
  init {
    this.insertAdapter = object : EntityInsertAdapter<SavedFilterEntity>() {
      // The order of this column list decides which placeholder each bind call in bind() fills, so
      // the list and bind() must change together.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `saved_filters` (`id`,`name`,`filter`,`is_default`,`ui_json`,`icon_key`,`surface`) VALUES (?,?,?,?,?,?,?)"

      // Binds positions 1 to 7 in the column order above. The three nullable fields get an
      // explicit bindNull, because bindText takes a non-null String.
      protected override fun bind(statement: SQLiteStatement, entity: SavedFilterEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.filter)
        // SQLite has no boolean storage class, so isDefault is stored as the integer 1 or 0. The
        // readers below turn any non-zero value back into true.
        val _tmp: Int = if (entity.isDefault) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmpUiJson: String? = entity.uiJson
        if (_tmpUiJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUiJson)
        }
        val _tmpIconKey: String? = entity.iconKey
        if (_tmpIconKey == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpIconKey)
        }
        val _tmpSurface: String? = entity.surface
        if (_tmpSurface == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSurface)
        }
      }
    }
    this.insertOrReplaceAdapter = object : EntityInsertAdapter<SavedFilterEntity>() {
      // Same column list and binding as the plain insert. Only the conflict clause differs, so a
      // colliding row is replaced rather than rejected.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `saved_filters` (`id`,`name`,`filter`,`is_default`,`ui_json`,`icon_key`,`surface`) VALUES (?,?,?,?,?,?,?)"

      // Matches the plain insert's binding exactly. A column added to one adapter has to be added
      // to all three and to every reader below.
      protected override fun bind(statement: SQLiteStatement, entity: SavedFilterEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.filter)
        val _tmp: Int = if (entity.isDefault) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmpUiJson: String? = entity.uiJson
        if (_tmpUiJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUiJson)
        }
        val _tmpIconKey: String? = entity.iconKey
        if (_tmpIconKey == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpIconKey)
        }
        val _tmpSurface: String? = entity.surface
        if (_tmpSurface == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSurface)
        }
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<SavedFilterEntity>() {
      // Eight placeholders: seven for the SET list and an eighth for the WHERE clause. The id
      // written back comes from the same entity, so it stays unchanged and this statement cannot
      // change a filter's id.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `saved_filters` SET `id` = ?,`name` = ?,`filter` = ?,`is_default` = ?,`ui_json` = ?,`icon_key` = ?,`surface` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SavedFilterEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.filter)
        val _tmp: Int = if (entity.isDefault) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmpUiJson: String? = entity.uiJson
        if (_tmpUiJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUiJson)
        }
        val _tmpIconKey: String? = entity.iconKey
        if (_tmpIconKey == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpIconKey)
        }
        val _tmpSurface: String? = entity.surface
        if (_tmpSurface == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSurface)
        }
        // Position 8 feeds WHERE id = ?. For an entity with id "a", the row whose id is "a"
        // receives the other six fields. If no row has that id, nothing changes and no error is
        // raised.
        statement.bindText(8, entity.id)
      }
    }
  }

  /**
   * Returns the SQLite rowid of the new row, not the entity's text id. The flags false, true give
   * a writable connection inside a transaction, so a failed insert is rolled back.
   */
  public override suspend fun saveFilter(entity: SavedFilterEntity): Long = performSuspending(db,
      false, true) { _connection ->
    return@performSuspending insertAdapter.insertAndReturnId(_connection, entity)
  }

  /**
   * The result is discarded, so callers cannot tell a fresh insert from a replacement.
   */
  public override suspend fun upsertFilter(entity: SavedFilterEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertOrReplaceAdapter.insert(_connection, entity)
  }

  /**
   * The number of rows changed is not passed back, so the caller gets no signal when no row has
   * the given id.
   */
  public override suspend fun updateFilter(entity: SavedFilterEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    updateAdapter.handle(_connection, entity)
  }

  /**
   * Runs read-only and without a transaction (flags true, false). EXISTS yields a single row
   * holding 0 or 1, and LIMIT 1 lets the inner scan stop at the first match.
   */
  public override suspend fun filterNameExists(name: String): Boolean = performSuspending(db, true,
      false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM saved_filters WHERE name = ? LIMIT 1)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, name)
      val _result: Boolean
      // EXISTS always produces one row, so the false branch only guards against step finding none.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        // Example: one or more rows with the name give 1, which becomes true; no match gives 0,
        // which becomes false.
        _result = _tmp != 0
      } else {
        _result = false
      }
      return@performSuspending _result
    } finally {
      // Closing in finally releases the statement even when binding or stepping throws.
      _stmt.close()
    }
  }

  /**
   * Same EXISTS pattern as filterNameExists, keyed on id instead of name.
   */
  public override suspend fun filterIdExists(id: String): Boolean = performSuspending(db, true,
      false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM saved_filters WHERE id = ? LIMIT 1)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, id)
      val _result: Boolean
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Finds other filters that share a name while leaving out one id. Passing the id of the filter
   * being edited lets a caller spot a clash with any filter except that one.
   */
  public override suspend fun getFiltersWithNameExcludingId(name: String, excludeId: String):
      List<SavedFilterEntity> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM saved_filters WHERE name = ? AND id != ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindText(_argIndex, excludeId)
      // The column order of SELECT * follows the table definition, so positions are resolved by
      // name once, before the loop. A missing column throws instead of reading the wrong field.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
      val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "is_default")
      val _columnIndexOfUiJson: Int = getColumnIndexOrThrow(_stmt, "ui_json")
      val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "icon_key")
      val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
      val _result: MutableList<SavedFilterEntity> = mutableListOf()
      // Each step moves to the next row. When nothing matches, the loop never runs and an empty
      // list is returned, never null.
      while (_stmt.step()) {
        val _item: SavedFilterEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpFilter: String
        _tmpFilter = _stmt.getText(_columnIndexOfFilter)
        val _tmpIsDefault: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
        // Any non-zero stored value counts as true, so 1 and 2 both become true and only 0 becomes
        // false.
        _tmpIsDefault = _tmp != 0
        val _tmpUiJson: String?
        if (_stmt.isNull(_columnIndexOfUiJson)) {
          _tmpUiJson = null
        } else {
          _tmpUiJson = _stmt.getText(_columnIndexOfUiJson)
        }
        val _tmpIconKey: String?
        if (_stmt.isNull(_columnIndexOfIconKey)) {
          _tmpIconKey = null
        } else {
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
        }
        val _tmpSurface: String?
        if (_stmt.isNull(_columnIndexOfSurface)) {
          _tmpSurface = null
        } else {
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
        }
        // Named arguments tie each value to its field whatever the constructor's parameter order.
        _item = SavedFilterEntity(id = _tmpId, name = _tmpName, filter = _tmpFilter, isDefault =
            _tmpIsDefault, uiJson = _tmpUiJson, iconKey = _tmpIconKey, surface = _tmpSurface)
        _result.add(_item)
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the first row whose is_default matches true, or null when no row does. There is no
   * ORDER BY, so if several rows are marked default, SQLite's scan order decides which one comes
   * back.
   */
  public suspend fun `getDefaultFilter`(): SavedFilterEntity? = performSuspending(db, true, false) {
      _connection ->
    val _sql: String = "SELECT * FROM saved_filters where is_default = true"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
      val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "is_default")
      val _columnIndexOfUiJson: Int = getColumnIndexOrThrow(_stmt, "ui_json")
      val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "icon_key")
      val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
      val _result: SavedFilterEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpFilter: String
        _tmpFilter = _stmt.getText(_columnIndexOfFilter)
        val _tmpIsDefault: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
        _tmpIsDefault = _tmp != 0
        val _tmpUiJson: String?
        if (_stmt.isNull(_columnIndexOfUiJson)) {
          _tmpUiJson = null
        } else {
          _tmpUiJson = _stmt.getText(_columnIndexOfUiJson)
        }
        val _tmpIconKey: String?
        if (_stmt.isNull(_columnIndexOfIconKey)) {
          _tmpIconKey = null
        } else {
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
        }
        val _tmpSurface: String?
        if (_stmt.isNull(_columnIndexOfSurface)) {
          _tmpSurface = null
        } else {
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
        }
        _result = SavedFilterEntity(id = _tmpId, name = _tmpName, filter = _tmpFilter, isDefault =
            _tmpIsDefault, uiJson = _tmpUiJson, iconKey = _tmpIconKey, surface = _tmpSurface)
      } else {
        _result = null
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads the whole table in one call. Without ORDER BY, the order of the list is whatever SQLite
   * returns.
   */
  public override suspend fun getFilters(): List<SavedFilterEntity> = performSuspending(db, true,
      false) { _connection ->
    val _sql: String = "SELECT * FROM saved_filters"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
      val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "is_default")
      val _columnIndexOfUiJson: Int = getColumnIndexOrThrow(_stmt, "ui_json")
      val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "icon_key")
      val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
      val _result: MutableList<SavedFilterEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SavedFilterEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpFilter: String
        _tmpFilter = _stmt.getText(_columnIndexOfFilter)
        val _tmpIsDefault: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
        _tmpIsDefault = _tmp != 0
        val _tmpUiJson: String?
        if (_stmt.isNull(_columnIndexOfUiJson)) {
          _tmpUiJson = null
        } else {
          _tmpUiJson = _stmt.getText(_columnIndexOfUiJson)
        }
        val _tmpIconKey: String?
        if (_stmt.isNull(_columnIndexOfIconKey)) {
          _tmpIconKey = null
        } else {
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
        }
        val _tmpSurface: String?
        if (_stmt.isNull(_columnIndexOfSurface)) {
          _tmpSurface = null
        } else {
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
        }
        _item = SavedFilterEntity(id = _tmpId, name = _tmpName, filter = _tmpFilter, isDefault =
            _tmpIsDefault, uiJson = _tmpUiJson, iconKey = _tmpIconKey, surface = _tmpSurface)
        _result.add(_item)
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Pages through the table for backup. Ordering by id gives each row one fixed position, so
   * consecutive pages neither repeat nor skip rows while the table is unchanged. Example: limit 50
   * and offset 100 return the 101st to 150th rows by id.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int):
      List<SavedFilterEntity> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM saved_filters ORDER BY id ASC LIMIT ? OFFSET ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, limit.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, offset.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
      val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "is_default")
      val _columnIndexOfUiJson: Int = getColumnIndexOrThrow(_stmt, "ui_json")
      val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "icon_key")
      val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
      val _result: MutableList<SavedFilterEntity> = mutableListOf()
      // A page past the end yields no rows and an empty list, which a caller can use as the signal
      // to stop paging.
      while (_stmt.step()) {
        val _item: SavedFilterEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpFilter: String
        _tmpFilter = _stmt.getText(_columnIndexOfFilter)
        val _tmpIsDefault: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
        _tmpIsDefault = _tmp != 0
        val _tmpUiJson: String?
        if (_stmt.isNull(_columnIndexOfUiJson)) {
          _tmpUiJson = null
        } else {
          _tmpUiJson = _stmt.getText(_columnIndexOfUiJson)
        }
        val _tmpIconKey: String?
        if (_stmt.isNull(_columnIndexOfIconKey)) {
          _tmpIconKey = null
        } else {
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
        }
        val _tmpSurface: String?
        if (_stmt.isNull(_columnIndexOfSurface)) {
          _tmpSurface = null
        } else {
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
        }
        _item = SavedFilterEntity(id = _tmpId, name = _tmpName, filter = _tmpFilter, isDefault =
            _tmpIsDefault, uiJson = _tmpUiJson, iconKey = _tmpIconKey, surface = _tmpSurface)
        _result.add(_item)
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The SQL text is built before entering performSuspending because its placeholder count depends
   * on the list size. Example: rowIds of 4, 9 and 12 give rowid IN (?,?,?), with positions 1 to 3
   * bound to 4, 9 and 12.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>):
      List<SavedFilterEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM saved_filters WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    // Writes one placeholder per element, so the bind loop below must walk the same list in the
    // same order.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "is_default")
        val _columnIndexOfUiJson: Int = getColumnIndexOrThrow(_stmt, "ui_json")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "icon_key")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _result: MutableList<SavedFilterEntity> = mutableListOf()
        // Each row comes back once even if rowIds repeats a value. Rows arrive in SQLite's order,
        // not the order of rowIds.
        while (_stmt.step()) {
          val _item_1: SavedFilterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilter: String
          _tmpFilter = _stmt.getText(_columnIndexOfFilter)
          val _tmpIsDefault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp != 0
          val _tmpUiJson: String?
          if (_stmt.isNull(_columnIndexOfUiJson)) {
            _tmpUiJson = null
          } else {
            _tmpUiJson = _stmt.getText(_columnIndexOfUiJson)
          }
          val _tmpIconKey: String?
          if (_stmt.isNull(_columnIndexOfIconKey)) {
            _tmpIconKey = null
          } else {
            _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          }
          val _tmpSurface: String?
          if (_stmt.isNull(_columnIndexOfSurface)) {
            _tmpSurface = null
          } else {
            _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          }
          _item_1 = SavedFilterEntity(id = _tmpId, name = _tmpName, filter = _tmpFilter, isDefault =
              _tmpIsDefault, uiJson = _tmpUiJson, iconKey = _tmpIconKey, surface = _tmpSurface)
          _result.add(_item_1)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields one row, so the 0L branch is only a guard. An empty table reads 0 from
   * that row itself.
   */
  public override suspend fun countAll(): Long = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM saved_filters"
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
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike the suspend reads, this returns a cold Flow. createFlow runs the query when the Flow is
   * collected and again each time a write invalidates saved_filters, emitting the full list
   * afresh. The false flag runs each query outside a transaction.
   */
  public override fun observeFilters(): Flow<List<SavedFilterEntity>> {
    val _sql: String = "SELECT * FROM saved_filters"
    return createFlow(db, false, arrayOf("saved_filters")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "is_default")
        val _columnIndexOfUiJson: Int = getColumnIndexOrThrow(_stmt, "ui_json")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "icon_key")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _result: MutableList<SavedFilterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SavedFilterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilter: String
          _tmpFilter = _stmt.getText(_columnIndexOfFilter)
          val _tmpIsDefault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp != 0
          val _tmpUiJson: String?
          if (_stmt.isNull(_columnIndexOfUiJson)) {
            _tmpUiJson = null
          } else {
            _tmpUiJson = _stmt.getText(_columnIndexOfUiJson)
          }
          val _tmpIconKey: String?
          if (_stmt.isNull(_columnIndexOfIconKey)) {
            _tmpIconKey = null
          } else {
            _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          }
          val _tmpSurface: String?
          if (_stmt.isNull(_columnIndexOfSurface)) {
            _tmpSurface = null
          } else {
            _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          }
          _item = SavedFilterEntity(id = _tmpId, name = _tmpName, filter = _tmpFilter, isDefault =
              _tmpIsDefault, uiJson = _tmpUiJson, iconKey = _tmpIconKey, surface = _tmpSurface)
          _result.add(_item)
        }
        // The block's last expression is the emitted value, so no labelled return is needed here.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A row whose surface is NULL never matches = ?, so filters without a surface never appear in
   * this flow.
   */
  public fun observeFiltersBySurface(surface: String): Flow<List<SavedFilterEntity>> {
    val _sql: String = "SELECT * FROM saved_filters WHERE surface = ?"
    // Invalidation is tracked per table. A change to any row, even one with another surface,
    // re-runs this query and emits again.
    return createFlow(db, false, arrayOf("saved_filters")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, surface)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "is_default")
        val _columnIndexOfUiJson: Int = getColumnIndexOrThrow(_stmt, "ui_json")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "icon_key")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _result: MutableList<SavedFilterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SavedFilterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilter: String
          _tmpFilter = _stmt.getText(_columnIndexOfFilter)
          val _tmpIsDefault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp != 0
          val _tmpUiJson: String?
          if (_stmt.isNull(_columnIndexOfUiJson)) {
            _tmpUiJson = null
          } else {
            _tmpUiJson = _stmt.getText(_columnIndexOfUiJson)
          }
          val _tmpIconKey: String?
          if (_stmt.isNull(_columnIndexOfIconKey)) {
            _tmpIconKey = null
          } else {
            _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          }
          val _tmpSurface: String?
          if (_stmt.isNull(_columnIndexOfSurface)) {
            _tmpSurface = null
          } else {
            _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          }
          _item = SavedFilterEntity(id = _tmpId, name = _tmpName, filter = _tmpFilter, isDefault =
              _tmpIsDefault, uiJson = _tmpUiJson, iconKey = _tmpIconKey, surface = _tmpSurface)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of getDefaultFilter. It emits null while no row is marked default, and emits a new
   * value after each change to saved_filters.
   */
  public fun observeDefaultFilter(): Flow<SavedFilterEntity?> {
    val _sql: String = "SELECT * FROM saved_filters where is_default = true"
    return createFlow(db, false, arrayOf("saved_filters")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFilter: Int = getColumnIndexOrThrow(_stmt, "filter")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "is_default")
        val _columnIndexOfUiJson: Int = getColumnIndexOrThrow(_stmt, "ui_json")
        val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "icon_key")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _result: SavedFilterEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFilter: String
          _tmpFilter = _stmt.getText(_columnIndexOfFilter)
          val _tmpIsDefault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp != 0
          val _tmpUiJson: String?
          if (_stmt.isNull(_columnIndexOfUiJson)) {
            _tmpUiJson = null
          } else {
            _tmpUiJson = _stmt.getText(_columnIndexOfUiJson)
          }
          val _tmpIconKey: String?
          if (_stmt.isNull(_columnIndexOfIconKey)) {
            _tmpIconKey = null
          } else {
            _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
          }
          val _tmpSurface: String?
          if (_stmt.isNull(_columnIndexOfSurface)) {
            _tmpSurface = null
          } else {
            _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          }
          _result = SavedFilterEntity(id = _tmpId, name = _tmpName, filter = _tmpFilter, isDefault =
              _tmpIsDefault, uiJson = _tmpUiJson, iconKey = _tmpIconKey, surface = _tmpSurface)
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
   * Runs as a write inside a transaction. Deleting an id that matches no row changes nothing and
   * raises no error, and the affected count is not returned.
   */
  public override suspend fun deleteFilter(id: String): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM saved_filters WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A DELETE produces no result rows, so a single step executes it and its return value is
      // ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both lists are empty, meaning this DAO needs no type converters and no auto-migration specs.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredAutoMigrationSpecs(): List<KClass<*>> = emptyList()
  }
}
