/*
 * Implements CaptureMatchHintDao over a RoomDatabase for the capture_match_hints table, mapping
 * each row to and from CaptureMatchHintEntity by hand. Writes go through one insert adapter built
 * at construction, or through prepared DELETE statements, each run inside performSuspending with a
 * write transaction. Reads prepare a SELECT, look up column positions by name, then step through
 * the rows, copying columns into entities. observeAll instead returns a Flow that Room re-queries
 * when the table changes. Every prepared statement is closed in a finally block, so an exception
 * while binding or reading does not leave it open.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CaptureMatchHintEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "RedundantVisibilityModifier"
)
public class CaptureMatchHintDao_Impl(
  private val __db: RoomDatabase,
) : CaptureMatchHintDao {
  /**
   * Assigned once in init and reused by every upsert call; its SQL text and bind order together
   * define the write path.
   */
  private val __insertAdapterOfCaptureMatchHintEntity: EntityInsertAdapter<CaptureMatchHintEntity>

  init {
    this.__insertAdapterOfCaptureMatchHintEntity = object : EntityInsertAdapter<CaptureMatchHintEntity>() {
      // OR REPLACE makes a row that collides on a primary key or unique constraint get replaced
      // instead of failing, which is what gives upsert its insert-or-overwrite meaning. The six
      // placeholders follow the column list, and bind fills them at indexes 1 to 6 in the same
      // order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `capture_match_hints` (`id`,`post_id`,`content_hash_hex`,`candidates_json`,`searched_platforms_json`,`updated_at_ms`) VALUES (?,?,?,?,?,?)"

      // Indexes are 1-based, matching the placeholder order. The two JSON fields are nullable, so
      // they are checked first: an entity with candidatesJson = null and searchedPlatformsJson =
      // "[]" binds NULL at 4 and the text "[]" at 5.
      protected override fun bind(statement: SQLiteStatement, entity: CaptureMatchHintEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.postId)
        statement.bindText(3, entity.contentHashHex)
        val _tmpCandidatesJson: String? = entity.candidatesJson
        if (_tmpCandidatesJson == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCandidatesJson)
        }
        val _tmpSearchedPlatformsJson: String? = entity.searchedPlatformsJson
        if (_tmpSearchedPlatformsJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSearchedPlatformsJson)
        }
        statement.bindLong(6, entity.updatedAtMs)
      }
    }
  }

  /**
   * Arguments false, true mean not read-only and run in a transaction.
   */
  public override suspend fun upsert(item: CaptureMatchHintEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCaptureMatchHintEntity.insert(_connection, item)
  }

  public override suspend fun getById(id: String): CaptureMatchHintEntity? {
    val _sql: String = "SELECT * FROM capture_match_hints WHERE id = ? LIMIT 1"
    // Arguments true, false mean read-only and no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Positions are resolved by name because SELECT * does not fix column order in the query
        // text; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfCandidatesJson: Int = getColumnIndexOrThrow(_stmt, "candidates_json")
        val _columnIndexOfSearchedPlatformsJson: Int = getColumnIndexOrThrow(_stmt,
            "searched_platforms_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: CaptureMatchHintEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpCandidatesJson: String?
          if (_stmt.isNull(_columnIndexOfCandidatesJson)) {
            _tmpCandidatesJson = null
          } else {
            _tmpCandidatesJson = _stmt.getText(_columnIndexOfCandidatesJson)
          }
          val _tmpSearchedPlatformsJson: String?
          if (_stmt.isNull(_columnIndexOfSearchedPlatformsJson)) {
            _tmpSearchedPlatformsJson = null
          } else {
            _tmpSearchedPlatformsJson = _stmt.getText(_columnIndexOfSearchedPlatformsJson)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = CaptureMatchHintEntity(_tmpId,_tmpPostId,_tmpContentHashHex,_tmpCandidatesJson,_tmpSearchedPlatformsJson,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        // The finally block still runs after this return, closing the statement.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<CaptureMatchHintEntity>> {
    val _sql: String = "SELECT * FROM capture_match_hints"
    // Room re-runs this block whenever a write invalidates capture_match_hints, emitting a new
    // list each time. An empty table yields an empty list, not null.
    return createFlow(__db, false, arrayOf("capture_match_hints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfCandidatesJson: Int = getColumnIndexOrThrow(_stmt, "candidates_json")
        val _columnIndexOfSearchedPlatformsJson: Int = getColumnIndexOrThrow(_stmt,
            "searched_platforms_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CaptureMatchHintEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureMatchHintEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpCandidatesJson: String?
          if (_stmt.isNull(_columnIndexOfCandidatesJson)) {
            _tmpCandidatesJson = null
          } else {
            _tmpCandidatesJson = _stmt.getText(_columnIndexOfCandidatesJson)
          }
          val _tmpSearchedPlatformsJson: String?
          if (_stmt.isNull(_columnIndexOfSearchedPlatformsJson)) {
            _tmpSearchedPlatformsJson = null
          } else {
            _tmpSearchedPlatformsJson = _stmt.getText(_columnIndexOfSearchedPlatformsJson)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CaptureMatchHintEntity(_tmpId,_tmpPostId,_tmpContentHashHex,_tmpCandidatesJson,_tmpSearchedPlatformsJson,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM capture_match_hints WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE; no affected-row count is returned, so an unknown id
        // is a silent no-op.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByPostId(postId: String): Unit {
    val _sql: String = "DELETE FROM capture_match_hints WHERE post_id = ?"
    // Removes every hint whose post_id matches, which may be zero, one or several rows, in one
    // write transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column maps directly to String or Long, so no type
   * converters are needed.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
