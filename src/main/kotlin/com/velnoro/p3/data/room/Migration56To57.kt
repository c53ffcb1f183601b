package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Schema 56 → 57. `track_artists` gains a 0-based `position` column. Rows that already exist
 * are backfilled from their `rowid` order within each track.
 */
class Migration56To57 : Migration(56, 57) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // Without a track_artists table there is nothing to amend.
        if (!Migrations.hasTable(connection, "track_artists")) return
        // Checking for the column first lets a rerun skip both steps instead of failing on a
        // duplicate column or renumbering rows again.
        if (!Migrations.hasColumn(connection, "track_artists", "position")) {
            // SQLite needs a default to add a NOT NULL column. The 0 is also each track's first
            // position, which the backfill skips via EXISTS. Example: rowids 4, 9, 12 become 0, 1,
            // 2.
            connection.executeSQL(
                "ALTER TABLE track_artists ADD COLUMN position INTEGER NOT NULL DEFAULT 0"
            )
            // Backfill: each existing row gets the number of earlier rows (by rowid) of the same
            // track as its position.
            connection.executeSQL(
                """
                UPDATE track_artists
                SET position = (
                    SELECT COUNT(*) FROM track_artists AS earlier
                    WHERE earlier.track_id = track_artists.track_id
                      AND earlier.rowid < track_artists.rowid
                )
                WHERE EXISTS (
                    SELECT 1 FROM track_artists AS earlier
                    WHERE earlier.track_id = track_artists.track_id
                      AND earlier.rowid < track_artists.rowid
                )
                """.trimIndent(),
            )
        }
    }
}
