/*
 * Maps every row of a parameterless image query into ImageEntity values. Column positions are
 * looked up once by name before the loop, so the SQL may select its columns in any order. All
 * seven columns must be present, or getColumnIndexOrThrow throws before any row is read. Nullable
 * columns are tested with isNull first, so SQL NULL becomes Kotlin null.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.ImageEntity

@Suppress("UNCHECKED_CAST")
internal fun getAll(_connection: SQLiteConnection, sql: String): List<ImageEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // Name lookup keeps a SELECT * query working if the table's columns are reordered. A renamed
    // column fails here instead of silently reading the wrong data.
    val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
    val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
    val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _columnIndexOfMirrorKey: Int = getColumnIndexOrThrow(_stmt, "mirror_key")
    val _columnIndexOfMirrorUrl: Int = getColumnIndexOrThrow(_stmt, "mirror_url")
    val _result: MutableList<ImageEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: ImageEntity
      val _tmpImageId: Long
      _tmpImageId = _stmt.getLong(_columnIndexOfImageId)
      val _tmpImageType: String
      _tmpImageType = _stmt.getText(_columnIndexOfImageType)
      // Checking isNull before getText keeps a NULL path as null, distinct from an empty string.
      val _tmpPath: String?
      if (_stmt.isNull(_columnIndexOfPath)) {
        _tmpPath = null
      } else {
        _tmpPath = _stmt.getText(_columnIndexOfPath)
      }
      val _tmpUrl: String?
      if (_stmt.isNull(_columnIndexOfUrl)) {
        _tmpUrl = null
      } else {
        _tmpUrl = _stmt.getText(_columnIndexOfUrl)
      }
      val _tmpUpdatedAtMs: Long
      _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
      val _tmpMirrorKey: String?
      if (_stmt.isNull(_columnIndexOfMirrorKey)) {
        _tmpMirrorKey = null
      } else {
        _tmpMirrorKey = _stmt.getText(_columnIndexOfMirrorKey)
      }
      val _tmpMirrorUrl: String?
      if (_stmt.isNull(_columnIndexOfMirrorUrl)) {
        _tmpMirrorUrl = null
      } else {
        _tmpMirrorUrl = _stmt.getText(_columnIndexOfMirrorUrl)
      }
      // The arguments are positional, so they must follow ImageEntity's constructor order: id,
      // type, path, url, update time, mirror key, mirror url.
      _item =
          ImageEntity(_tmpImageId,_tmpImageType,_tmpPath,_tmpUrl,_tmpUpdatedAtMs,_tmpMirrorKey,_tmpMirrorUrl)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
