/*
 * Adds a deleted flag to sync_meta, defaulting to 0, then sets it to 1 wherever sync_outbox holds
 * a deleted entry for the same entity.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

class Migration28To29 : Migration(28, 29) {
  override suspend fun migrate(connection: SQLiteConnection) {
    connection.executeSQL("ALTER TABLE sync_meta ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")

    // A row matches only when both entity_type and entity_key agree, and rows already flagged are
    // left alone.
    connection.executeSQL(
      """
      UPDATE sync_meta
      SET deleted = 1
      WHERE deleted = 0
        AND EXISTS (
          SELECT 1
          FROM sync_outbox o
          WHERE o.entity_type = sync_meta.entity_type
            AND o.entity_key = sync_meta.entity_key
            AND o.deleted = 1
        )
      """.trimIndent(),
    )
  }
}
