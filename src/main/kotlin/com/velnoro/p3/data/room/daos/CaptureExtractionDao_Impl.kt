/*
 * Stores and reads CaptureExtractionEntity rows in the SQLite table capture_extractions through
 * Room, implementing the CaptureExtractionDao interface. A single insert adapter, built once in
 * init, binds the fourteen entity fields to numbered placeholders for upserts. The read methods
 * each prepare a SELECT, find columns by name, and rebuild entities field by field: getById
 * returns the first match or null, getByPostId returns a list sorted newest first, and observeAll
 * returns a Flow that runs again whenever the table changes. The two delete methods run one
 * parameterised DELETE each, and every statement is closed in a finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CaptureExtractionEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CaptureExtractionDao_Impl(
  __db: RoomDatabase,
) : CaptureExtractionDao {
  /**
   * The database handed to the constructor; every read, write and Flow in this class gets its
   * connection through it, so all methods share the same connection pool and table-change
   * tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call, so the INSERT text and the binding logic
   * are not rebuilt for each row.
   */
  private val __insertAdapterOfCaptureExtractionEntity: EntityInsertAdapter<CaptureExtractionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCaptureExtractionEntity = object : EntityInsertAdapter<CaptureExtractionEntity>() {
      // OR REPLACE means that when a new row breaks a primary key or unique constraint, SQLite
      // deletes the old row and inserts this one, so upsert overwrites instead of failing; the
      // fourteen column names must stay in the same order as the bind indexes below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `capture_extractions` (`id`,`post_id`,`content_hash_hex`,`kind`,`title`,`artists_json`,`album`,`isrc`,`confidence`,`provenance_json`,`stale`,`slide_index`,`slide_count`,`updated_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1, so index 1 is id and index 14 is updated_at_ms; id,
      // postId, contentHashHex and kind are non-null and are always bound as text.
      protected override fun bind(statement: SQLiteStatement, entity: CaptureExtractionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.postId)
        statement.bindText(3, entity.contentHashHex)
        statement.bindText(4, entity.kind)
        // A nullable field is bound with bindNull when it is null, so the column holds SQL NULL
        // rather than an empty string; artistsJson, album, isrc and provenanceJson at indexes 6 to
        // 10 use the same pattern.
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTitle)
        }
        val _tmpArtistsJson: String? = entity.artistsJson
        if (_tmpArtistsJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpArtistsJson)
        }
        val _tmpAlbum: String? = entity.album
        if (_tmpAlbum == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAlbum)
        }
        val _tmpIsrc: String? = entity.isrc
        if (_tmpIsrc == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpIsrc)
        }
        // Confidence is stored as a REAL, and a null value stays NULL instead of turning into 0.0,
        // so the read methods can tell "no score" apart from a score of zero.
        val _tmpConfidence: Double? = entity.confidence
        if (_tmpConfidence == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpConfidence)
        }
        val _tmpProvenanceJson: String? = entity.provenanceJson
        if (_tmpProvenanceJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpProvenanceJson)
        }
        // SQLite has no boolean type, so stale is written as the integer 1 or 0; the readers turn
        // any nonzero value back into true.
        val _tmp: Int = if (entity.stale) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        // The slide index and count are widened to Long for bindLong and narrowed back with toInt
        // when read; a null value stays NULL.
        val _tmpSlideIndex: Int? = entity.slideIndex
        if (_tmpSlideIndex == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpSlideIndex.toLong())
        }
        val _tmpSlideCount: Int? = entity.slideCount
        if (_tmpSlideCount == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpSlideCount.toLong())
        }
        // updatedAtMs is bound unchanged as a Long; getByPostId sorts on this column, so its units
        // decide the result order.
        statement.bindLong(14, entity.updatedAtMs)
      }
    }
  }

  /**
   * Writes one entity. The flags passed to performSuspending mark the work as a write and run it
   * in a transaction, and the suspend call moves the database work off the caller.
   */
  public override suspend fun upsert(item: CaptureExtractionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCaptureExtractionEntity.insert(_connection, item)
  }

  /**
   * Returns the first row whose id matches, or null when no row matches; LIMIT 1 stops the scan
   * after one hit.
   */
  public override suspend fun getById(id: String): CaptureExtractionEntity? {
    val _sql: String = "SELECT * FROM capture_extractions WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Because the query uses SELECT *, the column positions are looked up by name; if a column
        // is renamed or dropped in the table, getColumnIndexOrThrow throws here before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtistsJson: Int = getColumnIndexOrThrow(_stmt, "artists_json")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfIsrc: Int = getColumnIndexOrThrow(_stmt, "isrc")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfProvenanceJson: Int = getColumnIndexOrThrow(_stmt, "provenance_json")
        val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
        val _columnIndexOfSlideIndex: Int = getColumnIndexOrThrow(_stmt, "slide_index")
        val _columnIndexOfSlideCount: Int = getColumnIndexOrThrow(_stmt, "slide_count")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: CaptureExtractionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          // The first four columns are read without a null check because the entity declares them
          // non-null; the writer never binds NULL to them.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpArtistsJson: String?
          if (_stmt.isNull(_columnIndexOfArtistsJson)) {
            _tmpArtistsJson = null
          } else {
            _tmpArtistsJson = _stmt.getText(_columnIndexOfArtistsJson)
          }
          val _tmpAlbum: String?
          if (_stmt.isNull(_columnIndexOfAlbum)) {
            _tmpAlbum = null
          } else {
            _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          }
          val _tmpIsrc: String?
          if (_stmt.isNull(_columnIndexOfIsrc)) {
            _tmpIsrc = null
          } else {
            _tmpIsrc = _stmt.getText(_columnIndexOfIsrc)
          }
          val _tmpConfidence: Double?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          }
          val _tmpProvenanceJson: String?
          if (_stmt.isNull(_columnIndexOfProvenanceJson)) {
            _tmpProvenanceJson = null
          } else {
            _tmpProvenanceJson = _stmt.getText(_columnIndexOfProvenanceJson)
          }
          val _tmpStale: Boolean
          val _tmp: Int
          // Any nonzero stored value counts as stale, so 1 and also 2 give true, and only 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfStale).toInt()
          _tmpStale = _tmp != 0
          val _tmpSlideIndex: Int?
          if (_stmt.isNull(_columnIndexOfSlideIndex)) {
            _tmpSlideIndex = null
          } else {
            // A stored integer outside the Int range would wrap when narrowed by toInt, for
            // example 2147483648 becomes -2147483648; values written by the adapter always come
            // from Int and fit.
            _tmpSlideIndex = _stmt.getLong(_columnIndexOfSlideIndex).toInt()
          }
          val _tmpSlideCount: Int?
          if (_stmt.isNull(_columnIndexOfSlideCount)) {
            _tmpSlideCount = null
          } else {
            _tmpSlideCount = _stmt.getLong(_columnIndexOfSlideCount).toInt()
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // Arguments are passed by position, so their order must match the parameter order of the
          // CaptureExtractionEntity constructor.
          _result = CaptureExtractionEntity(_tmpId,_tmpPostId,_tmpContentHashHex,_tmpKind,_tmpTitle,_tmpArtistsJson,_tmpAlbum,_tmpIsrc,_tmpConfidence,_tmpProvenanceJson,_tmpStale,_tmpSlideIndex,_tmpSlideCount,_tmpUpdatedAtMs)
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
   * Returns every row for one post, ordered by updated_at_ms with the largest value first; when
   * the post has no rows the result is an empty list, not null.
   */
  public override suspend fun getByPostId(postId: String): List<CaptureExtractionEntity> {
    val _sql: String = "SELECT * FROM capture_extractions WHERE post_id = ? ORDER BY updated_at_ms DESC"
    // Read-only and outside a transaction, the same flags getById uses.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, postId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtistsJson: Int = getColumnIndexOrThrow(_stmt, "artists_json")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfIsrc: Int = getColumnIndexOrThrow(_stmt, "isrc")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfProvenanceJson: Int = getColumnIndexOrThrow(_stmt, "provenance_json")
        val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
        val _columnIndexOfSlideIndex: Int = getColumnIndexOrThrow(_stmt, "slide_index")
        val _columnIndexOfSlideCount: Int = getColumnIndexOrThrow(_stmt, "slide_count")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CaptureExtractionEntity> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, so the loop adds
        // exactly one entity per matching row.
        while (_stmt.step()) {
          val _item: CaptureExtractionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpArtistsJson: String?
          if (_stmt.isNull(_columnIndexOfArtistsJson)) {
            _tmpArtistsJson = null
          } else {
            _tmpArtistsJson = _stmt.getText(_columnIndexOfArtistsJson)
          }
          val _tmpAlbum: String?
          if (_stmt.isNull(_columnIndexOfAlbum)) {
            _tmpAlbum = null
          } else {
            _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          }
          val _tmpIsrc: String?
          if (_stmt.isNull(_columnIndexOfIsrc)) {
            _tmpIsrc = null
          } else {
            _tmpIsrc = _stmt.getText(_columnIndexOfIsrc)
          }
          val _tmpConfidence: Double?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          }
          val _tmpProvenanceJson: String?
          if (_stmt.isNull(_columnIndexOfProvenanceJson)) {
            _tmpProvenanceJson = null
          } else {
            _tmpProvenanceJson = _stmt.getText(_columnIndexOfProvenanceJson)
          }
          val _tmpStale: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStale).toInt()
          _tmpStale = _tmp != 0
          val _tmpSlideIndex: Int?
          if (_stmt.isNull(_columnIndexOfSlideIndex)) {
            _tmpSlideIndex = null
          } else {
            _tmpSlideIndex = _stmt.getLong(_columnIndexOfSlideIndex).toInt()
          }
          val _tmpSlideCount: Int?
          if (_stmt.isNull(_columnIndexOfSlideCount)) {
            _tmpSlideCount = null
          } else {
            _tmpSlideCount = _stmt.getLong(_columnIndexOfSlideCount).toInt()
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CaptureExtractionEntity(_tmpId,_tmpPostId,_tmpContentHashHex,_tmpKind,_tmpTitle,_tmpArtistsJson,_tmpAlbum,_tmpIsrc,_tmpConfidence,_tmpProvenanceJson,_tmpStale,_tmpSlideIndex,_tmpSlideCount,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole table as a list and emits again after any change to capture_extractions; the
   * query has no ORDER BY, so callers should not depend on the order of the list.
   */
  public override fun observeAll(): Flow<List<CaptureExtractionEntity>> {
    val _sql: String = "SELECT * FROM capture_extractions"
    // The array names the tables whose invalidation triggers a new query, and false means the
    // query does not run inside a transaction.
    return createFlow(__db, false, arrayOf("capture_extractions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The lookup by column name runs again on each emission, because the block prepares a new
        // statement every time the Flow runs the query.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "post_id")
        val _columnIndexOfContentHashHex: Int = getColumnIndexOrThrow(_stmt, "content_hash_hex")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtistsJson: Int = getColumnIndexOrThrow(_stmt, "artists_json")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfIsrc: Int = getColumnIndexOrThrow(_stmt, "isrc")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfProvenanceJson: Int = getColumnIndexOrThrow(_stmt, "provenance_json")
        val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
        val _columnIndexOfSlideIndex: Int = getColumnIndexOrThrow(_stmt, "slide_index")
        val _columnIndexOfSlideCount: Int = getColumnIndexOrThrow(_stmt, "slide_count")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CaptureExtractionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureExtractionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpContentHashHex: String
          _tmpContentHashHex = _stmt.getText(_columnIndexOfContentHashHex)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpArtistsJson: String?
          if (_stmt.isNull(_columnIndexOfArtistsJson)) {
            _tmpArtistsJson = null
          } else {
            _tmpArtistsJson = _stmt.getText(_columnIndexOfArtistsJson)
          }
          val _tmpAlbum: String?
          if (_stmt.isNull(_columnIndexOfAlbum)) {
            _tmpAlbum = null
          } else {
            _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          }
          val _tmpIsrc: String?
          if (_stmt.isNull(_columnIndexOfIsrc)) {
            _tmpIsrc = null
          } else {
            _tmpIsrc = _stmt.getText(_columnIndexOfIsrc)
          }
          val _tmpConfidence: Double?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          }
          val _tmpProvenanceJson: String?
          if (_stmt.isNull(_columnIndexOfProvenanceJson)) {
            _tmpProvenanceJson = null
          } else {
            _tmpProvenanceJson = _stmt.getText(_columnIndexOfProvenanceJson)
          }
          val _tmpStale: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStale).toInt()
          _tmpStale = _tmp != 0
          val _tmpSlideIndex: Int?
          if (_stmt.isNull(_columnIndexOfSlideIndex)) {
            _tmpSlideIndex = null
          } else {
            _tmpSlideIndex = _stmt.getLong(_columnIndexOfSlideIndex).toInt()
          }
          val _tmpSlideCount: Int?
          if (_stmt.isNull(_columnIndexOfSlideCount)) {
            _tmpSlideCount = null
          } else {
            _tmpSlideCount = _stmt.getLong(_columnIndexOfSlideCount).toInt()
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CaptureExtractionEntity(_tmpId,_tmpPostId,_tmpContentHashHex,_tmpKind,_tmpTitle,_tmpArtistsJson,_tmpAlbum,_tmpIsrc,_tmpConfidence,_tmpProvenanceJson,_tmpStale,_tmpSlideIndex,_tmpSlideCount,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id; the single step executes the DELETE, and an id with no matching
   * row changes nothing and raises no error.
   */
  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM capture_extractions WHERE id = ?"
    // The same flags as upsert: a write run in a transaction, so an observeAll Flow sees the
    // deletion when the write completes.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row that belongs to the post in one statement, whatever their ids; a post with
   * no rows is a no-op.
   */
  public override suspend fun deleteByPostId(postId: String) {
    val _sql: String = "DELETE FROM capture_extractions WHERE post_id = ?"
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
   * Both lists are empty because every column maps directly to String, Double, Int, Long or
   * Boolean, so no type converter classes are needed for the columns or the return types.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
