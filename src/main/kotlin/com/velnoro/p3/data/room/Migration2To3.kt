/*
 * Adds a track_colors table keyed by color_id and gives tracks a nullable color_id column, so
 * existing tracks start with NULL.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

class Migration2To3 : Migration(2, 3) {
  override suspend fun migrate(connection: SQLiteConnection) {
    connection.executeSQL(
      """
        CREATE TABLE IF NOT EXISTS track_colors (
            color_id INTEGER PRIMARY KEY NOT NULL,
            name TEXT NOT NULL
        )
      """.trimIndent())
    // Unlike the table creation above, this ALTER has no existence guard.
    connection.executeSQL("ALTER TABLE tracks ADD COLUMN color_id INTEGER DEFAULT NULL")
  }
}
