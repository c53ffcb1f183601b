/*
 * Builds the insert statement Room uses for ImageEntity and fills its seven placeholders from the
 * entity, in the column order the SQL lists them. Each null text field is written as SQL NULL.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.ImageEntity

internal class ImageInsertAdapter() : EntityInsertAdapter<ImageEntity>() {
  /**
   * nullif(?, 0) stores an imageId of 0 as NULL, while any other id, such as 42, is inserted
   * unchanged. OR REPLACE turns a conflicting insert into a replacement of the existing row.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `images` (`image_id`,`image_type`,`path`,`url`,`updated_at_ms`,`mirror_key`,`mirror_url`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ImageEntity) {
    statement.bindLong(1, entity.imageId)
    statement.bindText(2, entity.imageType)
    val _tmpPath: String? = entity.path
    // bindText takes a non-null String, so each nullable field needs an explicit bindNull branch
    // at the same index.
    if (_tmpPath == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpPath)
    }
    val _tmpUrl: String? = entity.url
    if (_tmpUrl == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpUrl)
    }
    statement.bindLong(5, entity.updatedAtMs)
    val _tmpMirrorKey: String? = entity.mirrorKey
    if (_tmpMirrorKey == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpMirrorKey)
    }
    val _tmpMirrorUrl: String? = entity.mirrorUrl
    if (_tmpMirrorUrl == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpMirrorUrl)
    }
  }
}
