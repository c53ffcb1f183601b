package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Migration from version 37 to version 38.
 *
 * Adds `track_cover_image_id` to source_tracks and backfills it from the
 * parent track's cover, but only for non-Tangle rows whose parent track has
 * exactly one non-Tangle source row.
 */
class Migration37To38 : Migration(37, 38) {
    override suspend fun migrate(connection: SQLiteConnection) {
        Migrations.ensureEntityMetadataV37Schema(connection)
        if (!Migrations.hasTable(connection, "source_tracks")) return

        // Checked first because SQLite rejects adding a column that already exists.
        if (!Migrations.hasColumn(connection, "source_tracks", "track_cover_image_id")) {
            connection.executeSQL(
                "ALTER TABLE source_tracks ADD COLUMN track_cover_image_id INTEGER"
            )
        }

        // Backfill only when the tracks table and its cover column exist.
        if (!Migrations.hasTable(connection, "tracks")) return
        if (!Migrations.hasColumn(connection, "tracks", "track_cover_image_id")) return

        // Fills only rows that are still NULL, so existing values stay. A parent with two
        // non-Tangle sources leaves both NULL. A parent with one non-Tangle and some Tangle rows
        // fills only the non-Tangle row. A missing parent track yields NULL.
        connection.executeSQL(
            """
            UPDATE source_tracks
            SET track_cover_image_id = (
                SELECT t.track_cover_image_id
                FROM tracks t
                WHERE t.track_id = source_tracks.parent_track_id
            )
            WHERE track_cover_image_id IS NULL
                AND source_type != 'Tangle'
                AND (
                    SELECT COUNT(*)
                    FROM source_tracks sibling
                    WHERE sibling.parent_track_id = source_tracks.parent_track_id
                        AND sibling.source_type != 'Tangle'
                ) = 1
            """.trimIndent()
        )
    }
}
