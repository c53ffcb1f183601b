package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

class Migration33To34 : Migration(33, 34) {
  override suspend fun migrate(connection: SQLiteConnection) {
    Migrations.rebuildSyncInboxIfLegacySchema(connection)

    // SQLite only adds a NOT NULL column that has a non-null default, so existing rows start as
    // 'unknown'.
    if (!Migrations.hasColumn(connection, "pending_capture_items", "provider")) {
      connection.executeSQL(
        "ALTER TABLE pending_capture_items ADD COLUMN provider TEXT NOT NULL DEFAULT 'unknown'",
      )
    }
    if (!Migrations.hasColumn(connection, "pending_capture_items", "thumbnail_url")) {
      connection.executeSQL("ALTER TABLE pending_capture_items ADD COLUMN thumbnail_url TEXT")
    }
    if (!Migrations.hasColumn(connection, "pending_capture_items", "author_handle")) {
      connection.executeSQL("ALTER TABLE pending_capture_items ADD COLUMN author_handle TEXT")
    }

    connection.executeSQL(
      "CREATE INDEX IF NOT EXISTS index_pending_capture_items_provider_status ON pending_capture_items(provider, status)",
    )
    // The UPDATE below skips rows with a NULL source_url, which stay 'unknown'.
    connection.executeSQL(
      "CREATE INDEX IF NOT EXISTS index_pending_capture_items_resolved_track ON pending_capture_items(resolved_track_sync_id)",
    )

    // Derive the provider of existing rows from their source URL.
    connection.executeSQL(
      """
      UPDATE pending_capture_items
      SET provider = CASE
          WHEN source_url LIKE '%instagram.com%' THEN 'instagram'
          WHEN source_url LIKE '%x.com%' OR source_url LIKE '%twitter.com%' THEN 'x'
          WHEN source_url LIKE '%tiktok.com%' THEN 'tiktok'
          WHEN source_url LIKE '%youtube.com%' OR source_url LIKE '%youtu.be%' THEN 'youtube'
          ELSE 'unknown'
      END
      WHERE provider = 'unknown' AND source_url IS NOT NULL
      """.trimIndent(),
    )
  }
}
