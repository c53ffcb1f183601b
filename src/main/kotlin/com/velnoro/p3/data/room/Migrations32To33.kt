/*
 * Upgrades the schema from 32 to 33 and tolerates a database already partly in the target shape:
 * each column is added only when hasColumn reports it missing, and the images and sync_outbox
 * changes are skipped when hasTable reports the table absent. Once the columns exist, it flags
 * untitled tracks that have no matching sync_meta row as provisional. Because NULL never equals
 * anything in SQL, an untitled track whose sync_id is NULL is flagged too. It ends by queuing a
 * pull-cursor reset marker.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

class Migrations32To33 : Migration(32, 33) {
    override suspend fun migrate(connection: SQLiteConnection) {
        Migrations.ensureSyncInboxTable(connection)

        // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, so
        // existing rows get 0. This column must exist before the provisional UPDATE below writes
        // to it.
        if (!Migrations.hasColumn(connection, "tracks", "sync_provisional")) {
            connection.executeSQL(
                "ALTER TABLE tracks ADD COLUMN sync_provisional INTEGER NOT NULL DEFAULT 0",
            )
        }
        if (!Migrations.hasColumn(connection, "tracks", "updated_at_ms")) {
            connection.executeSQL(
                "ALTER TABLE tracks ADD COLUMN updated_at_ms INTEGER NOT NULL DEFAULT 0",
            )
        }
        if (Migrations.hasTable(connection, "images")) {
            if (!Migrations.hasColumn(connection, "images", "updated_at_ms")) {
                connection.executeSQL(
                    "ALTER TABLE images ADD COLUMN updated_at_ms INTEGER NOT NULL DEFAULT 0",
                )
            }
        }
        if (Migrations.hasTable(connection, "sync_outbox")) {
            if (!Migrations.hasColumn(connection, "sync_outbox", "entity_rank")) {
                connection.executeSQL(
                    "ALTER TABLE sync_outbox ADD COLUMN entity_rank INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        // Flags untitled tracks that have no sync ownership row as provisional.
        connection.executeSQL(
            """
            UPDATE tracks
            SET sync_provisional = 1
            WHERE title = 'Untitled track'
              AND NOT EXISTS (
                SELECT 1 FROM sync_meta
                WHERE entity_type = 'track' AND entity_key = tracks.sync_id
              )
            """.trimIndent(),
        )

        // Marks the collection sync pull cursor for a reset.
        connection.executeSQL(
            "INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) " +
                "VALUES ('collection_sync.pull_cursor_reset_v32', 'pending')",
        )
    }
}
