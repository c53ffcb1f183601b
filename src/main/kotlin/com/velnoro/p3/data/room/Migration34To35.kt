/*
 * Upgrades the schema from 34 to 35 by adding content_type to pending_capture_items.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

class Migration34To35 : Migration(34, 35) {
  override suspend fun migrate(connection: SQLiteConnection) {
    if (!Migrations.hasColumn(connection, "pending_capture_items", "content_type")) {
      connection.executeSQL(
        "ALTER TABLE pending_capture_items ADD COLUMN content_type TEXT NOT NULL DEFAULT 'unknown'",
      )
    }

    // This also runs when the column already existed, so any row still set to 'unknown' becomes
    // 'track'.
    connection.executeSQL(
      """
      UPDATE pending_capture_items
      SET content_type = 'track'
      WHERE content_type = 'unknown'
      """.trimIndent(),
    )
  }
}
