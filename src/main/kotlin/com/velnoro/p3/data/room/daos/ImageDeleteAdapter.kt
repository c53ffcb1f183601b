/*
 * Gives Room the delete statement for ImageEntity. Rows are matched by image_id alone, so the
 * other fields of the passed entity have no effect.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.ImageEntity

internal class ImageDeleteAdapter() : EntityDeleteOrUpdateAdapter<ImageEntity>() {
  protected override fun createQuery(): String = "DELETE FROM `images` WHERE `image_id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: ImageEntity) {
    statement.bindLong(1, entity.imageId)
  }
}
