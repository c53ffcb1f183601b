/*
 * Fetches every image whose id is in imageIds. It binds the ids in list order to placeholders 1 to
 * n of the caller's SQL, resolves the seven image columns by name, and maps every returned row to
 * an ImageEntity. An id with no matching row simply adds nothing. The list's size therefore shows
 * how many ids were found, not how many were asked for.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.ImageEntity

@Suppress("UNCHECKED_CAST")
internal fun getImagesByIds(
  _connection: SQLiteConnection,
  sql: String,
  imageIds: List<Long>,
): List<ImageEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // With ids [3, 7], index 1 receives 3 and index 2 receives 7. The SQL is expected to have one
    // placeholder for each id.
    for (_item: Long in imageIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // Column positions are fixed once per query, so the loop below does no name lookups per row.
    val _columnIndexOfImageId: Int = getColumnIndexOrThrow(_stmt, "image_id")
    val _columnIndexOfImageType: Int = getColumnIndexOrThrow(_stmt, "image_type")
    val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    val _columnIndexOfMirrorKey: Int = getColumnIndexOrThrow(_stmt, "mirror_key")
    val _columnIndexOfMirrorUrl: Int = getColumnIndexOrThrow(_stmt, "mirror_url")
    val _result: MutableList<ImageEntity> = mutableListOf()
    // Each step yields one row until step returns false. The mapped list keeps SQLite's row order.
    while (_stmt.step()) {
      val _item_1: ImageEntity
      val _tmpImageId: Long
      _tmpImageId = _stmt.getLong(_columnIndexOfImageId)
      val _tmpImageType: String
      _tmpImageType = _stmt.getText(_columnIndexOfImageType)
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
      // The positional constructor call depends on ImageEntity's parameter order, like the other
      // image mappers.
      _item_1 =
          ImageEntity(_tmpImageId,_tmpImageType,_tmpPath,_tmpUrl,_tmpUpdatedAtMs,_tmpMirrorKey,_tmpMirrorUrl)
      _result.add(_item_1)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
