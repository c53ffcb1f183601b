package com.velnoro.p3.data.room

import androidx.sqlite.async.executeSQL
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection

/**
 * Collection-sync "rebaseline" (schema v50 -> v51).
 *
 *   - sync_meta is created if missing (with a `deleted` flag), and gains a
 *     `payload_hash` column when it does not have one yet.
 *   - Pending non-deleted sync_outbox edits are copied into
 *     sync_rebaseline_local_edits before the sync journals are cleared.
 *   - Non-deleted rows of sync_meta and sync_outbox, and every row of
 *     sync_inbox, are removed.
 *   - user_preferences is created if missing and the rebaseline marker is
 *     written as 'pending'.
 */
class Migration50To51 : Migration(50, 51) {

    override suspend fun migrate(connection: SQLiteConnection) {
        // sync_meta with the tombstone flag; the content hash column is added below.
        connection.executeSQL("""
            CREATE TABLE IF NOT EXISTS sync_meta (
                entity_type TEXT NOT NULL,
                entity_key TEXT NOT NULL,
                updated_at_ms INTEGER NOT NULL,
                writer_device_id TEXT NOT NULL,
                deleted INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(entity_type, entity_key)
            )
            """.trimIndent()
        )
        // SQLite has no ADD COLUMN IF NOT EXISTS. A sync_meta table that already existed may or
        // may not have this column, and adding it twice fails.
        if (!Migrations.hasColumn(connection, "sync_meta", "payload_hash")) {
            connection.executeSQL("ALTER TABLE sync_meta ADD COLUMN payload_hash TEXT"
            )
        }

        // Carry existing local edits into the rebaseline reference set
        // BEFORE clearing the old journal. Without a sync_outbox table there
        // is nothing to carry.

        Migrations.createSyncRebaselineLocalEditsTable(connection)
        if (Migrations.hasTable(connection, "sync_outbox")) {
            // This must run before sync_meta is cleared, because writer_device_id comes from the
            // join. Outbox edits with no matching sync_meta row are not carried. REPLACE lets a
            // carried edit overwrite an existing row with the same key.
            connection.executeSQL("""
                INSERT OR REPLACE INTO sync_rebaseline_local_edits
                    (entity_type, entity_key, payload_json, updated_at_ms, writer_device_id)
                SELECT o.entity_type, o.entity_key, o.payload_json, o.updated_at_ms, m.writer_device_id
                FROM sync_outbox o
                JOIN sync_meta m ON m.entity_type = o.entity_type AND m.entity_key = o.entity_key
                WHERE o.deleted = 0
                """.trimIndent()
            )
        }

        // Clear sync history; tombstoned rows of sync_meta and sync_outbox are kept.
        connection.executeSQL("DELETE FROM sync_meta WHERE deleted = 0")
        // DELETE on a missing table is an error, so each optional journal is checked first.
        if (Migrations.hasTable(connection, "sync_outbox")) {
            connection.executeSQL("DELETE FROM sync_outbox WHERE deleted = 0")
        }
        if (Migrations.hasTable(connection, "sync_inbox")) {
            connection.executeSQL("DELETE FROM sync_inbox")
        }

        // user_preferences table plus the pending rebaseline marker.
        connection.executeSQL("CREATE TABLE IF NOT EXISTS user_preferences (pref_key TEXT PRIMARY KEY NOT NULL, pref_value TEXT NOT NULL)"
        )
        // REPLACE resets the marker to 'pending' even when the key already holds another value.
        connection.executeSQL("INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) VALUES ('collection_sync.rebaseline_v51', 'pending')"
        )
    }
}
