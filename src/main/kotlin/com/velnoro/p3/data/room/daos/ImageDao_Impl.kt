/*
 * Maps rows of the images table to ImageEntity values and back for the ImageDao interface, running
 * every query on the RoomDatabase held in __db. Reads use performSuspending with a read-only
 * connection and no transaction. Writes use a writer connection inside a transaction, and
 * insertOrGetUrl, whose body lives in the interface, is wrapped in performInTransactionSuspending.
 * Each query prepares a statement, binds arguments from index 1 upward, steps through the rows and
 * closes the statement in a finally block. Several mirror queries filter on file rows with a
 * non-empty path and no mirror_key, so the counting, listing and adopting queries look at the same
 * set of rows.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.ImageEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class ImageDao_Impl(
  __db: RoomDatabase,
) : ImageDao {
  /**
   * Set once in init from the constructor argument of the same name. Every method passes it to
   * performSuspending, performInTransactionSuspending or createFlow, so all work runs on this
   * database's connections.
   */
  internal val __db: RoomDatabase

  internal val __converters: Converters = Converters()

  /**
   * Used only by insertImage; the insert SQL and its conflict handling live in ImageInsertAdapter.
   */
  private val __insertAdapterOfImageEntity: EntityInsertAdapter<ImageEntity> = ImageInsertAdapter()

  /**
   * Used only by deleteImage, which hands it the whole entity.
   */
  private val __deleteAdapterOfImageEntity: EntityDeleteOrUpdateAdapter<ImageEntity> = ImageDeleteAdapter()

  init {
    // The constructor parameter shadows the property, so the this qualifier is what makes the
    // assignment target the property.
    this.__db = __db
  }

  /**
   * Runs on a writer connection inside a transaction and returns the id that insertAndReturnId
   * reports for the row.
   */
  public override suspend fun insertImage(image: ImageEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfImageEntity.insertAndReturnId(_connection, image)
    _result
  }

  /**
   * The lookup-or-insert logic is the interface's default body. Calling it through super inside
   * one transaction makes all of its statements commit or roll back together.
   */
  public override suspend fun insertOrGetUrl(url: String): Long = performInTransactionSuspending(__db) {
    super@ImageDao_Impl.insertOrGetUrl(url)
  }

  /**
   * Runs the delete adapter on a writer connection inside a transaction; the adapter decides which
   * stored row the entity matches.
   */
  public override suspend fun deleteImage(image: ImageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfImageEntity.handle(_connection, image)
  }

  /**
   * Returns null when no row has this image_id, because step() then reports that there is no row.
   */
  public override suspend fun getImageById(imageId: Long): ImageEntity? {
    val _sql: String = "SELECT * FROM images WHERE image_id =?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, imageId)
        _argIndex++
        val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
        val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
        // The optional columns use getColumnIndex, which yields -1 when the column is absent. Each
        // such field is then read as null instead of throwing.
        val _columnIndexOfPath: Int = getColumnIndex(_stmt, "path")
        val _columnIndexOfUrl: Int = getColumnIndex(_stmt, "url")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfMirrorKey: Int = getColumnIndex(_stmt, "mirror_key")
        val _columnIndexOfMirrorUrl: Int = getColumnIndex(_stmt, "mirror_url")
        val _result: ImageEntity?
        if (_stmt.step()) {
          val _tmpImageId: Long = _stmt.getLong(_columnIndexOfImageId)
          val _tmpImageType: String = _stmt.getText(_columnIndexOfImageType)
          // Two guards produce null: a column that is missing (-1) and a SQL NULL value. Only when
          // neither applies is the text read.
          val _tmpPath: String? = if (_columnIndexOfPath == -1) null else if (_stmt.isNull(_columnIndexOfPath)) null else _stmt.getText(_columnIndexOfPath)
          val _tmpUrl: String? = if (_columnIndexOfUrl == -1) null else if (_stmt.isNull(_columnIndexOfUrl)) null else _stmt.getText(_columnIndexOfUrl)
          val _tmpUpdatedAtMs: Long = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpMirrorKey: String? = if (_columnIndexOfMirrorKey == -1) null else if (_stmt.isNull(_columnIndexOfMirrorKey)) null else _stmt.getText(_columnIndexOfMirrorKey)
          val _tmpMirrorUrl: String? = if (_columnIndexOfMirrorUrl == -1) null else if (_stmt.isNull(_columnIndexOfMirrorUrl)) null else _stmt.getText(_columnIndexOfMirrorUrl)
          _result = ImageEntity(imageId = _tmpImageId, imageType = _tmpImageType, path = _tmpPath, url = _tmpUrl, updatedAtMs = _tmpUpdatedAtMs, mirrorKey = _tmpMirrorKey, mirrorUrl = _tmpMirrorUrl)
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
   * The SQL has no ORDER BY, so the result order follows SQLite and not the order of imageIds. Ids
   * that match no row are simply absent, and a repeated id yields its row once because IN only
   * tests membership.
   */
  public override suspend fun getImagesByIds(imageIds: List<Long>): List<ImageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM images WHERE image_id IN (")
    val _inputSizeImageIds40: Int = imageIds.size
    // Adds one placeholder per id. For imageIds [4, 9] the SQL ends with IN (?,?), and the loop
    // below binds 4 to index 1 and 9 to index 2.
    appendPlaceholders(_stringBuilder, _inputSizeImageIds40)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind count must equal the placeholder count. It does, because both come from the
        // same list.
        for (_item in imageIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
        val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
        val _columnIndexOfPath: Int = getColumnIndex(_stmt, "path")
        val _columnIndexOfUrl: Int = getColumnIndex(_stmt, "url")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfMirrorKey: Int = getColumnIndex(_stmt, "mirror_key")
        val _columnIndexOfMirrorUrl: Int = getColumnIndex(_stmt, "mirror_url")
        val _result: MutableList<ImageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpImageId: Long = _stmt.getLong(_columnIndexOfImageId)
          val _tmpImageType: String = _stmt.getText(_columnIndexOfImageType)
          val _tmpPath: String? = if (_columnIndexOfPath == -1) null else if (_stmt.isNull(_columnIndexOfPath)) null else _stmt.getText(_columnIndexOfPath)
          val _tmpUrl: String? = if (_columnIndexOfUrl == -1) null else if (_stmt.isNull(_columnIndexOfUrl)) null else _stmt.getText(_columnIndexOfUrl)
          val _tmpUpdatedAtMs: Long = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpMirrorKey: String? = if (_columnIndexOfMirrorKey == -1) null else if (_stmt.isNull(_columnIndexOfMirrorKey)) null else _stmt.getText(_columnIndexOfMirrorKey)
          val _tmpMirrorUrl: String? = if (_columnIndexOfMirrorUrl == -1) null else if (_stmt.isNull(_columnIndexOfMirrorUrl)) null else _stmt.getText(_columnIndexOfMirrorUrl)
          val _item: ImageEntity = ImageEntity(imageId = _tmpImageId, imageType = _tmpImageType, path = _tmpPath, url = _tmpUrl, updatedAtMs = _tmpUpdatedAtMs, mirrorKey = _tmpMirrorKey, mirrorUrl = _tmpMirrorUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows whose image_type is 'url' match, so a file row with the same url is ignored. When
   * several rows match, LIMIT 1 returns one of them with no defined order.
   */
  public override suspend fun getImageByUrl(url: String): ImageEntity? {
    val _sql: String = "SELECT * FROM images WHERE image_type = 'url' AND url = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        _argIndex++
        val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
        val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
        val _columnIndexOfPath: Int = getColumnIndex(_stmt, "path")
        val _columnIndexOfUrl: Int = getColumnIndex(_stmt, "url")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfMirrorKey: Int = getColumnIndex(_stmt, "mirror_key")
        val _columnIndexOfMirrorUrl: Int = getColumnIndex(_stmt, "mirror_url")
        val _result: ImageEntity?
        if (_stmt.step()) {
          val _tmpImageId: Long = _stmt.getLong(_columnIndexOfImageId)
          val _tmpImageType: String = _stmt.getText(_columnIndexOfImageType)
          val _tmpPath: String? = if (_columnIndexOfPath == -1) null else if (_stmt.isNull(_columnIndexOfPath)) null else _stmt.getText(_columnIndexOfPath)
          val _tmpUrl: String? = if (_columnIndexOfUrl == -1) null else if (_stmt.isNull(_columnIndexOfUrl)) null else _stmt.getText(_columnIndexOfUrl)
          val _tmpUpdatedAtMs: Long = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpMirrorKey: String? = if (_columnIndexOfMirrorKey == -1) null else if (_stmt.isNull(_columnIndexOfMirrorKey)) null else _stmt.getText(_columnIndexOfMirrorKey)
          val _tmpMirrorUrl: String? = if (_columnIndexOfMirrorUrl == -1) null else if (_stmt.isNull(_columnIndexOfMirrorUrl)) null else _stmt.getText(_columnIndexOfMirrorUrl)
          _result = ImageEntity(imageId = _tmpImageId, imageType = _tmpImageType, path = _tmpPath, url = _tmpUrl, updatedAtMs = _tmpUpdatedAtMs, mirrorKey = _tmpMirrorKey, mirrorUrl = _tmpMirrorUrl)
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
   * Loads the whole table into one list in ascending image_id order.
   */
  public override suspend fun getAll(): List<ImageEntity> {
    val _sql: String = "SELECT * FROM images ORDER BY image_id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
        val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
        val _columnIndexOfPath: Int = getColumnIndex(_stmt, "path")
        val _columnIndexOfUrl: Int = getColumnIndex(_stmt, "url")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfMirrorKey: Int = getColumnIndex(_stmt, "mirror_key")
        val _columnIndexOfMirrorUrl: Int = getColumnIndex(_stmt, "mirror_url")
        val _result: MutableList<ImageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpImageId: Long = _stmt.getLong(_columnIndexOfImageId)
          val _tmpImageType: String = _stmt.getText(_columnIndexOfImageType)
          val _tmpPath: String? = if (_columnIndexOfPath == -1) null else if (_stmt.isNull(_columnIndexOfPath)) null else _stmt.getText(_columnIndexOfPath)
          val _tmpUrl: String? = if (_columnIndexOfUrl == -1) null else if (_stmt.isNull(_columnIndexOfUrl)) null else _stmt.getText(_columnIndexOfUrl)
          val _tmpUpdatedAtMs: Long = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpMirrorKey: String? = if (_columnIndexOfMirrorKey == -1) null else if (_stmt.isNull(_columnIndexOfMirrorKey)) null else _stmt.getText(_columnIndexOfMirrorKey)
          val _tmpMirrorUrl: String? = if (_columnIndexOfMirrorUrl == -1) null else if (_stmt.isNull(_columnIndexOfMirrorUrl)) null else _stmt.getText(_columnIndexOfMirrorUrl)
          val _item: ImageEntity = ImageEntity(imageId = _tmpImageId, imageType = _tmpImageType, path = _tmpPath, url = _tmpUrl, updatedAtMs = _tmpUpdatedAtMs, mirrorKey = _tmpMirrorKey, mirrorUrl = _tmpMirrorUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Offset paging in image_id order. For example, limit 100 with offset 200 returns the 201st
   * through 300th rows. Rows inserted or deleted between calls shift the rows on later pages.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<ImageEntity> {
    val _sql: String = "SELECT * FROM images ORDER BY image_id ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, offset.toLong())
        _argIndex++
        val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
        val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
        val _columnIndexOfPath: Int = getColumnIndex(_stmt, "path")
        val _columnIndexOfUrl: Int = getColumnIndex(_stmt, "url")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfMirrorKey: Int = getColumnIndex(_stmt, "mirror_key")
        val _columnIndexOfMirrorUrl: Int = getColumnIndex(_stmt, "mirror_url")
        val _result: MutableList<ImageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpImageId: Long = _stmt.getLong(_columnIndexOfImageId)
          val _tmpImageType: String = _stmt.getText(_columnIndexOfImageType)
          val _tmpPath: String? = if (_columnIndexOfPath == -1) null else if (_stmt.isNull(_columnIndexOfPath)) null else _stmt.getText(_columnIndexOfPath)
          val _tmpUrl: String? = if (_columnIndexOfUrl == -1) null else if (_stmt.isNull(_columnIndexOfUrl)) null else _stmt.getText(_columnIndexOfUrl)
          val _tmpUpdatedAtMs: Long = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpMirrorKey: String? = if (_columnIndexOfMirrorKey == -1) null else if (_stmt.isNull(_columnIndexOfMirrorKey)) null else _stmt.getText(_columnIndexOfMirrorKey)
          val _tmpMirrorUrl: String? = if (_columnIndexOfMirrorUrl == -1) null else if (_stmt.isNull(_columnIndexOfMirrorUrl)) null else _stmt.getText(_columnIndexOfMirrorUrl)
          val _item: ImageEntity = ImageEntity(imageId = _tmpImageId, imageType = _tmpImageType, path = _tmpPath, url = _tmpUrl, updatedAtMs = _tmpUpdatedAtMs, mirrorKey = _tmpMirrorKey, mirrorUrl = _tmpMirrorUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on SQLite's rowid rather than on image_id, so callers must pass rowids. The SQL has no
   * ORDER BY, so the result order is not tied to the order of rowIds.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<ImageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM images WHERE rowid IN (")
    val _inputSizeRowIds37: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSizeRowIds37)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
        val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
        val _columnIndexOfPath: Int = getColumnIndex(_stmt, "path")
        val _columnIndexOfUrl: Int = getColumnIndex(_stmt, "url")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfMirrorKey: Int = getColumnIndex(_stmt, "mirror_key")
        val _columnIndexOfMirrorUrl: Int = getColumnIndex(_stmt, "mirror_url")
        val _result: MutableList<ImageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpImageId: Long = _stmt.getLong(_columnIndexOfImageId)
          val _tmpImageType: String = _stmt.getText(_columnIndexOfImageType)
          val _tmpPath: String? = if (_columnIndexOfPath == -1) null else if (_stmt.isNull(_columnIndexOfPath)) null else _stmt.getText(_columnIndexOfPath)
          val _tmpUrl: String? = if (_columnIndexOfUrl == -1) null else if (_stmt.isNull(_columnIndexOfUrl)) null else _stmt.getText(_columnIndexOfUrl)
          val _tmpUpdatedAtMs: Long = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpMirrorKey: String? = if (_columnIndexOfMirrorKey == -1) null else if (_stmt.isNull(_columnIndexOfMirrorKey)) null else _stmt.getText(_columnIndexOfMirrorKey)
          val _tmpMirrorUrl: String? = if (_columnIndexOfMirrorUrl == -1) null else if (_stmt.isNull(_columnIndexOfMirrorUrl)) null else _stmt.getText(_columnIndexOfMirrorUrl)
          val _item: ImageEntity = ImageEntity(imageId = _tmpImageId, imageType = _tmpImageType, path = _tmpPath, url = _tmpUrl, updatedAtMs = _tmpUpdatedAtMs, mirrorKey = _tmpMirrorKey, mirrorUrl = _tmpMirrorUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so the 0L branch below is reached only if the
   * statement returns nothing.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM images"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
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
   * createFlow runs the query again whenever the images table is invalidated and emits the new
   * value. Collectors therefore see true once any file row has a non-empty path. EXISTS returns 1
   * or 0, which is mapped to true or false below.
   */
  public override fun observeHasFileArtwork(): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM images WHERE image_type = 'file' AND path IS NOT NULL AND path <> '')"
    return createFlow(__db, false, arrayOf("images")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Boolean
        if (_stmt.step()) {
          _result = _stmt.getLong(0) != 0L
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT path counts a shared file once. For example, three file rows without a mirror_key,
   * two with path '/a' and one with '/b', give a count of 2.
   */
  public override suspend fun countFileArtworkWithoutMirror(): Long {
    val _sql: String = """
        SELECT COUNT(DISTINCT path) FROM images
        WHERE image_type = 'file' AND path IS NOT NULL AND path <> '' AND mirror_key IS NULL
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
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
   * Keyset paging over distinct paths, using the same filter as countFileArtworkWithoutMirror.
   * afterPath is exclusive, so pass the last path of the previous page. With paths '/a', '/b' and
   * '/c' and a limit of 2, an afterPath of '/a' returns '/b' and '/c'.
   */
  public override suspend fun fileArtworkWithoutMirror(afterPath: String, limit: Int): List<String> {
    val _sql: String = """
        SELECT DISTINCT path FROM images
        WHERE image_type = 'file' AND path IS NOT NULL AND path <> '' AND mirror_key IS NULL
          AND path > ?
        ORDER BY path
        LIMIT ?
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind order follows the placeholders: afterPath goes to the path comparison, then the
        // page size goes to LIMIT.
        _stmt.bindText(_argIndex, afterPath)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the changed-row count read after the update. Each file row that has a path but no
   * mirror_key takes mirror_key and mirror_url from the lowest-image_id row sharing its path that
   * already has a mirror_key. The donor row's image_type is not checked. For example, take row 1
   * with path '/p' and mirror 'k', row 5 with path '/p' and no mirror, and row 7 with path '/q'
   * and no mirror. Row 5 gets 'k' and row 1's mirror_url, row 7 has no donor and is skipped, and 1
   * is returned.
   */
  public override suspend fun adoptMirrorsForSharedFiles(): Int {
    // Both subqueries use the same filter and ORDER BY image_id LIMIT 1, so the key and the url
    // are chosen by the same rule and stay paired. The EXISTS clause limits the update to rows
    // that have a donor, so an empty subquery never sets a mirror to NULL.
    val _sql: String = """
        UPDATE images
        SET mirror_key = (
                SELECT m.mirror_key FROM images m
                WHERE m.path = images.path AND m.mirror_key IS NOT NULL
                ORDER BY m.image_id LIMIT 1
            ),
            mirror_url = (
                SELECT m.mirror_url FROM images m
                WHERE m.path = images.path AND m.mirror_key IS NOT NULL
                ORDER BY m.image_id LIMIT 1
            )
        WHERE image_type = 'file' AND path IS NOT NULL AND path <> '' AND mirror_key IS NULL
          AND EXISTS (SELECT 1 FROM images m WHERE m.path = images.path AND m.mirror_key IS NOT NULL)
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // step() runs the UPDATE once. getTotalChangedRows then reads the changed-row count from
        // the connection, and that count becomes the result.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists, sorted and without duplicates, the url values of file rows that have no path and no
   * mirror, keeping only values that start with 'image:'. setMirrorForImageKey matches rows by url
   * under the same type and path conditions, so these values fit as its imageKey.
   */
  public override suspend fun fileCoverKeysWithoutFileOrMirror(): List<String> {
    val _sql: String = """
        SELECT DISTINCT url FROM images
        WHERE image_type = 'file' AND (path IS NULL OR path = '') AND mirror_key IS NULL
          AND url LIKE 'image:%'
        ORDER BY url
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates every file row with no path whose url equals imageKey. mirror_key is not filtered, so
   * a mirror that is already set is overwritten. Returns the number of rows changed, which is 0
   * when none match.
   */
  public override suspend fun setMirrorForImageKey(imageKey: String, mirrorKey: String, mirrorUrl: String?): Int {
    val _sql: String = """
        UPDATE images SET mirror_key = ?, mirror_url = ?
        WHERE image_type = 'file' AND (path IS NULL OR path = '') AND url = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind order follows the placeholders: mirror_key, then mirror_url, then the url
        // filter.
        _stmt.bindText(_argIndex, mirrorKey)
        _argIndex++
        if (mirrorUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mirrorUrl)
        }
        _argIndex++
        _stmt.bindText(_argIndex, imageKey)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the mirror on every file row whose path equals the given path, whether or not it already
   * had one, and returns the changed-row count. Paths listed by fileArtworkWithoutMirror can be
   * passed here.
   */
  public override suspend fun setMirrorForPath(path: String, mirrorKey: String, mirrorUrl: String?): Int {
    val _sql: String = "UPDATE images SET mirror_key = ?, mirror_url = ? WHERE image_type = 'file' AND path = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mirrorKey)
        _argIndex++
        if (mirrorUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, mirrorUrl)
        }
        _argIndex++
        _stmt.bindText(_argIndex, path)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty, so the database needs no extra column converters or return-type
   * converters for this DAO.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
