/*
 * Moves the schema from 3 to 4 by creating sync_sessions and a composite index on source_id and
 * status, both with IF NOT EXISTS so an existing table or index is left as it is.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Migration from version 3 to version 4.
 *
 * Creates the `sync_sessions` table and its index on
 * (`source_id`, `status`).
 */
class Migration3To4 : Migration(3, 4) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // started_at, last_updated_at and status have no defaults, so every insert must supply
        // them.
        connection.executeSQL("""
            CREATE TABLE IF NOT EXISTS sync_sessions (
                session_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                source_id INTEGER NOT NULL,
                completed_tag_ids TEXT NOT NULL DEFAULT '[]',
                completed_link_group_ids TEXT NOT NULL DEFAULT '[]',
                total_tag_count INTEGER NOT NULL DEFAULT 0,
                started_at INTEGER NOT NULL,
                last_updated_at INTEGER NOT NULL,
                status TEXT NOT NULL
            )
        """.trimIndent())
        // With source_id first, the index serves queries on source_id alone or on both columns,
        // but not on status alone.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_sync_sessions_source_id_status` ON `sync_sessions` (`source_id`, `status`)")
    }
}
