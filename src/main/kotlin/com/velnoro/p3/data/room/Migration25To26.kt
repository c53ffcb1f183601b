package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL
import com.velnoro.data.sync.UlidGenerator as SyncIds

/**
 * Adds sync ids to tracks, sync keys to source instances, and the entity alias,
 * outbox and sync metadata tables.
 */
internal class Migration25To26 : Migration(25, 26) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // ── sync identity on tracks ──────────────────────────────────────────
        // Backfill: every existing track gets a fresh sync id, one row at a time.
        connection.executeSQL("ALTER TABLE tracks ADD COLUMN sync_id TEXT NOT NULL DEFAULT ''")
        // The DEFAULT '' fills every existing row, so this selects every track that existed before
        // the migration.
        val select = connection.prepare("SELECT track_id FROM tracks WHERE sync_id = ''")
        try {
            while (select.step()) {
                val trackId = select.getLong(0)
                // A new statement is prepared for each row and closed in finally, so it is
                // released even if bind or step throws.
                val update = connection.prepare("UPDATE tracks SET sync_id = ? WHERE track_id = ?")
                try {
                    update.bindText(1, SyncIds.newUlid())
                    update.bindLong(2, trackId)
                    update.step()
                } finally {
                    update.close()
                }
            }
        } finally {
            select.close()
        }
        // The unique index is built only after the backfill, because it would fail while rows
        // still share ''. Afterwards, a second row with '' is also rejected.
        connection.executeSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tracks_sync_id` ON `tracks` (`sync_id`)")

        // ── stable string identity on source instances ───────────────────────
        connection.executeSQL("ALTER TABLE source_instances ADD COLUMN sync_key TEXT NOT NULL DEFAULT ''")
        // The instance with id 0 gets the key 'Tangle'; every other instance is keyed
        // by type plus local id.
        connection.executeSQL("UPDATE source_instances SET sync_key = 'Tangle' WHERE id = 0")
        // Example: an instance of type 'RekordboxBeatport' with id 7 gets the key
        // 'RekordboxBeatport:7'. The sync_key = '' test leaves the 'Tangle' row as set above.
        connection.executeSQL("UPDATE source_instances SET sync_key = type || ':' || id WHERE id != 0 AND sync_key = ''")
        connection.executeSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_source_instances_sync_key` ON `source_instances` (`sync_key`)")

        // ── entity aliases, outbox, metadata ─────────────────────────────────
        connection.executeSQL(
            "CREATE TABLE IF NOT EXISTS entity_aliases (\n" +
                "    old_sync_id TEXT NOT NULL PRIMARY KEY,\n" +
                "    new_sync_id TEXT NOT NULL,\n" +
                "    updated_at_ms INTEGER NOT NULL\n" +
                ")",
        )
        // With AUTOINCREMENT, ids of deleted outbox rows are never reused.
        connection.executeSQL(
            "CREATE TABLE IF NOT EXISTS sync_outbox (\n" +
                "    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                "    entity_type TEXT NOT NULL,\n" +
                "    entity_key TEXT NOT NULL,\n" +
                "    payload_json TEXT NOT NULL,\n" +
                "    deleted INTEGER NOT NULL,\n" +
                "    updated_at_ms INTEGER NOT NULL\n" +
                ")",
        )
        // The unique index allows at most one outbox row per entity.
        connection.executeSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_outbox_entity_type_entity_key` ON `sync_outbox` (`entity_type`, `entity_key`)")
        // Keyed by the same pair as the outbox, so each entity holds one metadata row.
        connection.executeSQL(
            "CREATE TABLE IF NOT EXISTS sync_meta (\n" +
                "    entity_type TEXT NOT NULL,\n" +
                "    entity_key TEXT NOT NULL,\n" +
                "    updated_at_ms INTEGER NOT NULL,\n" +
                "    writer_device_id TEXT NOT NULL,\n" +
                "    PRIMARY KEY(entity_type, entity_key)\n" +
                ")",
        )
    }
}
