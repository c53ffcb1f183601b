/*
 * Maps rows of the capture_posts table to CapturePostEntity values and back over a RoomDatabase.
 * Writes go through one INSERT OR REPLACE adapter and a delete by id. Reads are either one-shot
 * suspending queries or Flows that re-run their query whenever capture_posts changes. Every read
 * binds its arguments, looks up the nine column positions by name, steps the statement to build
 * entities, and closes the statement in a finally block. Nullable columns are checked with isNull
 * before reading, so SQL NULL becomes Kotlin null, and the counts and the scoped query leave out
 * rows whose user_status is 'dismissed'.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CapturePostEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements CapturePostDao on top of the given RoomDatabase. Every method hands db to
 * performSuspending or createFlow to get a connection, so the class never holds a connection
 * itself.
 */
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EXPLICIT_TYPE", "REDUNDANT_NULLABLE")
public class CapturePostDao_Impl(
  private val db: RoomDatabase,
) : CapturePostDao {
  /**
   * Built once in init and reused by every upsert call, so the INSERT text and the binding logic
   * live in one place.
   */
  private val insertAdapter: EntityInsertAdapter<CapturePostEntity>
  init {
    // The anonymous subclass supplies only the statement text and the binding. Running the
    // statement is left to EntityInsertAdapter.insert, which upsert calls.
    this.insertAdapter = object : EntityInsertAdapter<CapturePostEntity>() {
      // The nine column names and the nine placeholders must stay in the same order, because bind
      // fills placeholders by position. OR REPLACE means a row that clashes on a unique or
      // primary-key constraint is deleted and the new row is inserted in its place, so a duplicate
      // key replaces the stored row instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `capture_posts` (`id`,`provider`,`source_url`,`raw_text`,`created_at_ms`,`user_status`,`local_track_json`,`parse_intent`,`submitted_at_ms`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based: index 1 is id and index 9 is submitted_at_ms. Non-null
      // properties are bound directly. Each nullable one is read into a local once and bound
      // either as NULL or as its value, so a null Kotlin property becomes SQL NULL rather than
      // text.
      protected override fun bind(statement: SQLiteStatement, entity: CapturePostEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.provider)
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSourceUrl)
        }
        val _tmpRawText: String? = entity.rawText
        if (_tmpRawText == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpRawText)
        }
        // created_at_ms is bound as an integer. The list reads order by it, so a wrong value here
        // changes where the row appears in getAll and in the observe lists.
        statement.bindLong(5, entity.createdAtMs)
        statement.bindText(6, entity.userStatus)
        val _tmpLocalTrackJson: String? = entity.localTrackJson
        if (_tmpLocalTrackJson == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalTrackJson)
        }
        val _tmpParseIntent: String? = entity.parseIntent
        if (_tmpParseIntent == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpParseIntent)
        }
        // submitted_at_ms is the only nullable integer column. A null stays NULL, so reads can
        // tell an unset value from zero.
        val _tmpSubmittedAtMs: Long? = entity.submittedAtMs
        if (_tmpSubmittedAtMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpSubmittedAtMs)
        }
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true). The adapter binds the entity
   * and executes the statement on the connection Room supplies. Writing capture_posts invalidates
   * that table, so every Flow in this class queries again and emits.
   */
  public override suspend fun upsert(item: CapturePostEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, item)
  }

  /**
   * Returns the row whose id equals the argument, or null when none exists. LIMIT 1 means at most
   * one row is read even if several rows shared an id.
   */
  public override suspend fun getById(id: String): CapturePostEntity? {
    val _sql: String = "SELECT * FROM capture_posts WHERE id = ? LIMIT 1"
    // Read-only and outside a transaction. The block receives a connection, and whatever the block
    // returns becomes the method's result.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is index 1. id is non-null, so no NULL branch is needed.
        _stmt.bindText(_argIndex, id)
        // Positions are looked up by name because SELECT * returns columns in table order. A table
        // whose column order differs still maps correctly, while a renamed or missing column
        // throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfLocalTrackJson: Int = getColumnIndexOrThrow(_stmt, "local_track_json")
        val _columnIndexOfParseIntent: Int = getColumnIndexOrThrow(_stmt, "parse_intent")
        val _columnIndexOfSubmittedAtMs: Int = getColumnIndexOrThrow(_stmt, "submitted_at_ms")
        val _result: CapturePostEntity?
        if (_stmt.step()) {
          val _tmpId: String
          // Non-null properties are read without an isNull check. The insert adapter binds id,
          // provider and user_status as text with no NULL branch.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUserStatus: String
          _tmpUserStatus = _stmt.getText(_columnIndexOfUserStatus)
          val _tmpLocalTrackJson: String?
          if (_stmt.isNull(_columnIndexOfLocalTrackJson)) {
            _tmpLocalTrackJson = null
          } else {
            _tmpLocalTrackJson = _stmt.getText(_columnIndexOfLocalTrackJson)
          }
          val _tmpParseIntent: String?
          if (_stmt.isNull(_columnIndexOfParseIntent)) {
            _tmpParseIntent = null
          } else {
            _tmpParseIntent = _stmt.getText(_columnIndexOfParseIntent)
          }
          val _tmpSubmittedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAtMs)) {
            _tmpSubmittedAtMs = null
          } else {
            _tmpSubmittedAtMs = _stmt.getLong(_columnIndexOfSubmittedAtMs)
          }
          // The arguments are positional and follow the constructor's order: id, provider,
          // source_url, raw_text, created_at_ms, user_status, local_track_json, parse_intent,
          // submitted_at_ms.
          _result = CapturePostEntity(_tmpId,_tmpProvider,_tmpSourceUrl,_tmpRawText,_tmpCreatedAtMs,_tmpUserStatus,_tmpLocalTrackJson,_tmpParseIntent,_tmpSubmittedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement whether the mapping returns or
        // throws, for example when getColumnIndexOrThrow fails.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row, newest created_at_ms first. An empty table gives an empty list, never null.
   */
  public override suspend fun getAll(): List<CapturePostEntity> {
    // Rows with equal created_at_ms have no fixed relative order, since SQL orders only by the
    // listed key.
    val _sql: String = "SELECT * FROM capture_posts ORDER BY created_at_ms DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfLocalTrackJson: Int = getColumnIndexOrThrow(_stmt, "local_track_json")
        val _columnIndexOfParseIntent: Int = getColumnIndexOrThrow(_stmt, "parse_intent")
        val _columnIndexOfSubmittedAtMs: Int = getColumnIndexOrThrow(_stmt, "submitted_at_ms")
        // One entity is added per step, and the list is returned as it is, so callers receive a
        // mutable list typed as read-only.
        val _result: MutableList<CapturePostEntity> = mutableListOf()
        // Each step advances to the next row and returns false after the last one, which ends the
        // loop. With three stored rows the body runs three times.
        while (_stmt.step()) {
          val _item: CapturePostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUserStatus: String
          _tmpUserStatus = _stmt.getText(_columnIndexOfUserStatus)
          val _tmpLocalTrackJson: String?
          if (_stmt.isNull(_columnIndexOfLocalTrackJson)) {
            _tmpLocalTrackJson = null
          } else {
            _tmpLocalTrackJson = _stmt.getText(_columnIndexOfLocalTrackJson)
          }
          val _tmpParseIntent: String?
          if (_stmt.isNull(_columnIndexOfParseIntent)) {
            _tmpParseIntent = null
          } else {
            _tmpParseIntent = _stmt.getText(_columnIndexOfParseIntent)
          }
          val _tmpSubmittedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAtMs)) {
            _tmpSubmittedAtMs = null
          } else {
            _tmpSubmittedAtMs = _stmt.getLong(_columnIndexOfSubmittedAtMs)
          }
          _item = CapturePostEntity(_tmpId,_tmpProvider,_tmpSourceUrl,_tmpRawText,_tmpCreatedAtMs,_tmpUserStatus,_tmpLocalTrackJson,_tmpParseIntent,_tmpSubmittedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query as getAll but delivers it as a Flow. Nothing runs until the Flow is
   * collected. The query then runs once and again after each change to capture_posts.
   */
  public override fun observeAll(): Flow<List<CapturePostEntity>> {
    val _sql: String = "SELECT * FROM capture_posts ORDER BY created_at_ms DESC"
    // false means the query block is not wrapped in a transaction. arrayOf("capture_posts") is the
    // set of tables whose invalidation triggers a re-run, so a change to another table alone does
    // not re-emit.
    return createFlow(db, false, arrayOf("capture_posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfLocalTrackJson: Int = getColumnIndexOrThrow(_stmt, "local_track_json")
        val _columnIndexOfParseIntent: Int = getColumnIndexOrThrow(_stmt, "parse_intent")
        val _columnIndexOfSubmittedAtMs: Int = getColumnIndexOrThrow(_stmt, "submitted_at_ms")
        val _result: MutableList<CapturePostEntity> = mutableListOf()
        // Each emission builds a fresh list from scratch, and no entity from an earlier emission
        // is reused.
        while (_stmt.step()) {
          val _item: CapturePostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUserStatus: String
          _tmpUserStatus = _stmt.getText(_columnIndexOfUserStatus)
          val _tmpLocalTrackJson: String?
          if (_stmt.isNull(_columnIndexOfLocalTrackJson)) {
            _tmpLocalTrackJson = null
          } else {
            _tmpLocalTrackJson = _stmt.getText(_columnIndexOfLocalTrackJson)
          }
          val _tmpParseIntent: String?
          if (_stmt.isNull(_columnIndexOfParseIntent)) {
            _tmpParseIntent = null
          } else {
            _tmpParseIntent = _stmt.getText(_columnIndexOfParseIntent)
          }
          val _tmpSubmittedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAtMs)) {
            _tmpSubmittedAtMs = null
          } else {
            _tmpSubmittedAtMs = _stmt.getLong(_columnIndexOfSubmittedAtMs)
          }
          _item = CapturePostEntity(_tmpId,_tmpProvider,_tmpSourceUrl,_tmpRawText,_tmpCreatedAtMs,_tmpUserStatus,_tmpLocalTrackJson,_tmpParseIntent,_tmpSubmittedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the non-dismissed rows newest first. A non-null provider limits them to that provider,
   * and a null provider covers all providers.
   */
  public override fun observeForCapturedScope(provider: String?): Flow<List<CapturePostEntity>> {
    // The query has two placeholders, and both receive provider. With provider = null, "? IS NULL"
    // is true and the OR passes every row. With provider = "x", the first test is false and only
    // rows where provider = 'x' pass. Rows with user_status 'dismissed' are left out either way.
    val _sql: String = """
        |
        |        SELECT * FROM capture_posts
        |        WHERE user_status != 'dismissed'
        |        AND (? IS NULL OR provider = ?)
        |        ORDER BY created_at_ms DESC
        |        
        """.trimMargin()
    // The block captures the provider argument, so each re-run after a table change binds the same
    // value again.
    return createFlow(db, false, arrayOf("capture_posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The index numbers follow the order of the ? marks in the SQL. Index 1 is the placeholder
        // in "? IS NULL".
        var _argIndex: Int = 1
        if (provider == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, provider)
        }
        // Index 2 is the placeholder in "provider = ?", and it gets the same value as index 1.
        _argIndex = 2
        if (provider == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, provider)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfLocalTrackJson: Int = getColumnIndexOrThrow(_stmt, "local_track_json")
        val _columnIndexOfParseIntent: Int = getColumnIndexOrThrow(_stmt, "parse_intent")
        val _columnIndexOfSubmittedAtMs: Int = getColumnIndexOrThrow(_stmt, "submitted_at_ms")
        val _result: MutableList<CapturePostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CapturePostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUserStatus: String
          _tmpUserStatus = _stmt.getText(_columnIndexOfUserStatus)
          val _tmpLocalTrackJson: String?
          if (_stmt.isNull(_columnIndexOfLocalTrackJson)) {
            _tmpLocalTrackJson = null
          } else {
            _tmpLocalTrackJson = _stmt.getText(_columnIndexOfLocalTrackJson)
          }
          val _tmpParseIntent: String?
          if (_stmt.isNull(_columnIndexOfParseIntent)) {
            _tmpParseIntent = null
          } else {
            _tmpParseIntent = _stmt.getText(_columnIndexOfParseIntent)
          }
          val _tmpSubmittedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAtMs)) {
            _tmpSubmittedAtMs = null
          } else {
            _tmpSubmittedAtMs = _stmt.getLong(_columnIndexOfSubmittedAtMs)
          }
          _item = CapturePostEntity(_tmpId,_tmpProvider,_tmpSourceUrl,_tmpRawText,_tmpCreatedAtMs,_tmpUserStatus,_tmpLocalTrackJson,_tmpParseIntent,_tmpSubmittedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of rows whose user_status is not 'dismissed', counted again after each change
   * to capture_posts.
   */
  public override fun observeActiveCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM capture_posts WHERE user_status != 'dismissed'"
    return createFlow(db, false, arrayOf("capture_posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY yields exactly one row, so step succeeds even on an empty
        // table and the count itself is 0.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the single COUNT(*) value. toInt keeps only the low 32 bits, so the
          // emitted number is exact only while the count fits in an Int.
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

  /**
   * Emits the number of all rows, dismissed ones included, after each change. For 5 rows of which
   * 2 are dismissed, this emits 5 while observeActiveCount emits 3.
   */
  public override fun observeTotalCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM capture_posts"
    return createFlow(db, false, arrayOf("capture_posts")) { _connection ->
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

  /**
   * One-shot count of rows not marked 'dismissed', optionally narrowed to one provider. It uses
   * the same null-means-all test as observeForCapturedScope.
   */
  public override suspend fun countActive(provider: String?): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM capture_posts
        |        WHERE user_status != 'dismissed'
        |        AND (? IS NULL OR provider = ?)
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Both placeholders get provider, so a null provider binds NULL twice and the count covers
        // every provider.
        var _argIndex: Int = 1
        if (provider == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, provider)
        }
        _argIndex = 2
        if (provider == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, provider)
        }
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

  /**
   * Returns the total as a Long without narrowing, whereas observeTotalCount converts the same
   * COUNT(*) to Int.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM capture_posts"
    return performSuspending(db, true, false) { _connection ->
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
   * Reads one page of rows in ascending id order, so while the table is unchanged, successive
   * pages neither overlap nor skip rows. With limit = 50 and offset = 100 the result is the 101st
   * through 150th rows by id.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<CapturePostEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM capture_posts
        |        ORDER BY id ASC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit binds to the first placeholder and offset to the second, matching "LIMIT ? OFFSET
        // ?"; both Ints are widened to Long for binding.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfLocalTrackJson: Int = getColumnIndexOrThrow(_stmt, "local_track_json")
        val _columnIndexOfParseIntent: Int = getColumnIndexOrThrow(_stmt, "parse_intent")
        val _columnIndexOfSubmittedAtMs: Int = getColumnIndexOrThrow(_stmt, "submitted_at_ms")
        val _result: MutableList<CapturePostEntity> = mutableListOf()
        // When offset is at or past the row count, no step succeeds and the list comes back empty.
        while (_stmt.step()) {
          val _item: CapturePostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUserStatus: String
          _tmpUserStatus = _stmt.getText(_columnIndexOfUserStatus)
          val _tmpLocalTrackJson: String?
          if (_stmt.isNull(_columnIndexOfLocalTrackJson)) {
            _tmpLocalTrackJson = null
          } else {
            _tmpLocalTrackJson = _stmt.getText(_columnIndexOfLocalTrackJson)
          }
          val _tmpParseIntent: String?
          if (_stmt.isNull(_columnIndexOfParseIntent)) {
            _tmpParseIntent = null
          } else {
            _tmpParseIntent = _stmt.getText(_columnIndexOfParseIntent)
          }
          val _tmpSubmittedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAtMs)) {
            _tmpSubmittedAtMs = null
          } else {
            _tmpSubmittedAtMs = _stmt.getLong(_columnIndexOfSubmittedAtMs)
          }
          _item = CapturePostEntity(_tmpId,_tmpProvider,_tmpSourceUrl,_tmpRawText,_tmpCreatedAtMs,_tmpUserStatus,_tmpLocalTrackJson,_tmpParseIntent,_tmpSubmittedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rows whose SQLite rowid is in rowIds. There is no ORDER BY, so the result order
   * need not match rowIds. A rowid listed twice still yields its row once, because IN only tests
   * membership, and rowids with no matching row are skipped.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<CapturePostEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM capture_posts WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    // Appends one "?" per element, separated by commas, so three row ids give "IN (?,?,?)". The
    // SQL text is built before a connection is taken because it depends only on the list size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding walks rowIds in order, so the argument index runs from 1 to rowIds.size and
        // matches the placeholders just appended.
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "raw_text")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfLocalTrackJson: Int = getColumnIndexOrThrow(_stmt, "local_track_json")
        val _columnIndexOfParseIntent: Int = getColumnIndexOrThrow(_stmt, "parse_intent")
        val _columnIndexOfSubmittedAtMs: Int = getColumnIndexOrThrow(_stmt, "submitted_at_ms")
        val _result: MutableList<CapturePostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _entity: CapturePostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUserStatus: String
          _tmpUserStatus = _stmt.getText(_columnIndexOfUserStatus)
          val _tmpLocalTrackJson: String?
          if (_stmt.isNull(_columnIndexOfLocalTrackJson)) {
            _tmpLocalTrackJson = null
          } else {
            _tmpLocalTrackJson = _stmt.getText(_columnIndexOfLocalTrackJson)
          }
          val _tmpParseIntent: String?
          if (_stmt.isNull(_columnIndexOfParseIntent)) {
            _tmpParseIntent = null
          } else {
            _tmpParseIntent = _stmt.getText(_columnIndexOfParseIntent)
          }
          val _tmpSubmittedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAtMs)) {
            _tmpSubmittedAtMs = null
          } else {
            _tmpSubmittedAtMs = _stmt.getLong(_columnIndexOfSubmittedAtMs)
          }
          _entity = CapturePostEntity(_tmpId,_tmpProvider,_tmpSourceUrl,_tmpRawText,_tmpCreatedAtMs,_tmpUserStatus,_tmpLocalTrackJson,_tmpParseIntent,_tmpSubmittedAtMs)
          _result.add(_entity)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction. If no row has this id, the statement affects nothing and
   * the call returns normally. A delete invalidates capture_posts, so the observing Flows emit
   * again.
   */
  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM capture_posts WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A DELETE yields no rows, so one step runs it completely and its Boolean result is not
        // needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty: every column here is bound and read directly as text or integer, with no
   * converter class involved.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
