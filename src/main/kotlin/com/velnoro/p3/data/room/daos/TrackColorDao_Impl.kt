/*
 * Reads and writes rows of the track_colors table through a RoomDatabase, mapping each row's
 * color_id and name columns to a TrackColorEntity. Writes go through one insert adapter that
 * replaces conflicting rows. Reads either run once as suspending queries or return Flows that
 * re-run their query whenever track_colors changes, so an upsert pushes a fresh list to every
 * observer. Each read prepares its own statement on the connection it is given and closes it in a
 * finally block, so no statement outlives its call.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.TrackColorEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "REMOVAL")
public class TrackColorDao_Impl(
  private val __db: RoomDatabase,
) : TrackColorDao {
  /**
   * OR REPLACE means a row that clashes on a unique key is deleted and the new one inserted, so
   * upsert replaces an existing colour instead of failing on a duplicate.
   */
  private val insertAdapterOfTrackColorEntity: EntityInsertAdapter<TrackColorEntity> = object :
      EntityInsertAdapter<TrackColorEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `track_colors` (`color_id`,`name`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TrackColorEntity) {
      // Placeholders are 1-based and bound in the column order of the SQL: color_id first, then
      // name.
      statement.bindLong(1, entity.colorId.toLong())
      statement.bindText(2, entity.name)
    }
  }

  /**
   * Runs as a write, not read-only, inside a transaction, so the delete-and-insert of a replace
   * happens as one step.
   */
  public override suspend fun upsert(color: TrackColorEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    insertAdapterOfTrackColorEntity.insert(_connection, color)
  }

  public override fun observeColors(): Flow<List<TrackColorEntity>> {
    val _sql: String = "SELECT * FROM track_colors ORDER BY color_id ASC"
    // The table list decides which changes re-run this block; a change to any other table does not
    // emit a new list.
    return createFlow(__db, false, arrayOf("track_colors")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "color_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<TrackColorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackColorEntity
          val _tmpColorId: Int
          // SQLite hands integers back as 64-bit; toInt keeps only the low 32 bits, so a stored
          // value beyond Int range wraps around.
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = TrackColorEntity(_tmpColorId,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTopColors(limit: Int): Flow<List<TrackColorEntity>> {
    val _sql: String = "SELECT * FROM track_colors ORDER BY color_id ASC LIMIT ?"
    return createFlow(__db, false, arrayOf("track_colors")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // LIMIT follows SQLite rules: a limit of 0 gives an empty list, and a negative limit such
        // as -1 returns every row.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "color_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<TrackColorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackColorEntity
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = TrackColorEntity(_tmpColorId,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllColors(): List<TrackColorEntity> {
    // With no ORDER BY, rows come back in whatever order SQLite picks, which may differ from the
    // ordered lists of the Flow queries.
    val _sql: String = "SELECT * FROM track_colors"
    // Read-only and outside a transaction, since a single SELECT needs no extra atomicity.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "color_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<TrackColorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackColorEntity
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = TrackColorEntity(_tmpColorId,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getColorById(colorId: Int): TrackColorEntity? {
    val _sql: String = "SELECT * FROM track_colors WHERE color_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, colorId.toLong())
        val _columnIndexOfColorId: Int = getColumnIndexOrThrow(_stmt, "color_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: TrackColorEntity?
        if (_stmt.step()) {
          val _tmpColorId: Int
          _tmpColorId = _stmt.getLong(_columnIndexOfColorId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _result = TrackColorEntity(_tmpColorId,_tmpName)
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
    /**
     * Both lists are empty, so no column or return-type converters are needed to build this DAO.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
