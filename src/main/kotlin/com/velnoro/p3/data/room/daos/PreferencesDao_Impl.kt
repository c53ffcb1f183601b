/*
 * Stores and reads string preferences in the user_preferences table, keyed by pref_key. Single
 * reads, prefix reads and deletes prepare and close their own statements through
 * performSuspending. Writes go through an insert adapter that replaces an existing row with the
 * same key. observe returns a Flow that re-runs the single-key query whenever user_preferences
 * changes.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import com.velnoro.p3.data.room.Converters
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class PreferencesDao_Impl(
  __db: RoomDatabase,
) : PreferencesDao {
  internal val __db: RoomDatabase

  internal val __converters: Converters = Converters()

  /**
   * Insert adapter behind upsert. Because the statement uses INSERT OR REPLACE, writing a key that
   * already exists replaces that row instead of failing.
   */
  private val __insertAdapterOfUserPreferenceEntity: EntityInsertAdapter<UserPreferenceEntity> = object : EntityInsertAdapter<UserPreferenceEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_preferences` (`pref_key`,`pref_value`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: UserPreferenceEntity) {
      // Binds in column order: index 1 is pref_key and index 2 is pref_value.
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
    }
  }

  init {
    this.__db = __db
  }

  /**
   * Returns the value for key, or null both when no row matches and when the stored value is NULL.
   */
  public override suspend fun get(key: String): String? {
    val _sql: String = "SELECT pref_value FROM user_preferences WHERE pref_key = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _argIndex++
        val _result: String?
        if (_stmt.step()) {
          // Column 0 is pref_value, the only selected column; the isNull check keeps a NULL value
          // from being read as text.
          _result = if (_stmt.isNull(0)) null else _stmt.getText(0)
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
   * Write mode inside a transaction; the adapter prepares, binds and runs the replace statement
   * for this single entity.
   */
  public override suspend fun upsert(entity: UserPreferenceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserPreferenceEntity.insert(_connection, entity)
  }

  public override suspend fun delete(key: String): Unit {
    val _sql: String = "DELETE FROM user_preferences WHERE pref_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every preference whose key starts with prefix.
   */
  public override suspend fun getByPrefix(prefix: String): List<UserPreferenceEntity> {
    // The prefix is joined with '%' for LIKE, so a '%' or '_' inside prefix also acts as a
    // wildcard. SQLite's LIKE ignores ASCII case by default, so prefix "ui." also matches
    // "UI.theme".
    val _sql: String = "SELECT * FROM user_preferences WHERE pref_key LIKE ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _argIndex++
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "pref_key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "pref_value")
        val _result: MutableList<UserPreferenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String = _stmt.getText(_columnIndexOfValue)
          val _item: UserPreferenceEntity = UserPreferenceEntity(key = _tmpKey, value = _tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The query runs again each time user_preferences is invalidated, including writes to other
   * keys, so the Flow can emit the same value more than once.
   */
  public override fun observe(key: String): Flow<String?> {
    val _sql: String = "SELECT pref_value FROM user_preferences WHERE pref_key = ? LIMIT 1"
    // The table name array is what ties re-runs of the query to changes in user_preferences.
    return createFlow(__db, false, arrayOf("user_preferences")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _argIndex++
        val _result: String?
        if (_stmt.step()) {
          _result = if (_stmt.isNull(0)) null else _stmt.getText(0)
        } else {
          _result = null
        }
        _result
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
