package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Migration from version 9 to 10.
 *
 * - Add track_cover_image_id column defaulting to NULL
 * - Ensure album_sources exists and backfill it from track_sources
 * - Erase any albums not linked with tracks
 * - Purge synchronization snapshots and sessions
 * - Reset pending local change counters of all source instances
 */
internal class Migration9To10 : Migration(9, 10) {
    override suspend fun migrate(connection: SQLiteConnection) {
        connection.executeSQL(
            "ALTER TABLE tracks ADD COLUMN track_cover_image_id INTEGER DEFAULT NULL",
        )
        // album_sources must exist before the backfill writes into it.
        Migrations.ensureAlbumSourcesTable(connection)
        Migrations.backfillAlbumSourcesFromTrackSources(connection)
        // This runs after the backfill, so any album without a track_albums row is deleted, even
        // if it was just backfilled into album_sources.
        connection.executeSQL(
            "DELETE FROM albums WHERE album_id NOT IN (SELECT album_id FROM track_albums)",
        )
        // This is the same sync reset as in Migration8To9.
        connection.executeSQL("DELETE FROM snapshots")
        connection.executeSQL("DELETE FROM sync_sessions")
        connection.executeSQL("UPDATE source_instances SET pending_changes = 0")
    }
}
