/*
 * Room migrations step the database schema from version 10 up to 13, each one a Migration object
 * whose migrate runs raw SQL on the connection it is given. Version 11 installs SQLite triggers
 * that delete an images row once no track or album cover still points at it. Version 12 clears
 * sync data, and version 13 creates the merge_suggestions table. The objects share no state, but
 * each expects the schema left by the one before, and Room chains them in version order. The IF
 * NOT EXISTS clauses let the DDL run again without error.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

object Migrations {

    /**
     * Adds SQL triggers to automatically delete orphaned images when their last reference
     * is removed.
     */
    val MIGRATION_10_11 = object : Migration(10, 11) {
        // The triggers fire AFTER the row change, so the NOT EXISTS subqueries no longer see the
        // deleted or updated reference. Example: image 7 is the cover of track 1 and album 3.
        // Deleting track 1 keeps image 7 because album 3 still uses it, and deleting album 3 later
        // removes it.
        override suspend fun migrate(connection: SQLiteConnection) {
            // Delete image if it's no longer cover of any track AND no longer cover of any album
            connection.executeSQL(
                """
                CREATE TRIGGER IF NOT EXISTS clean_image_after_track_delete
                AFTER DELETE ON tracks
                WHEN OLD.track_cover_image_id IS NOT NULL
                BEGIN
                    DELETE FROM images
                    WHERE image_id = OLD.track_cover_image_id
                      AND NOT EXISTS (SELECT 1 FROM tracks  WHERE track_cover_image_id = OLD.track_cover_image_id)
                      AND NOT EXISTS (SELECT 1 FROM albums  WHERE album_cover_image_id = OLD.track_cover_image_id);
                END
            """.trimIndent()
            )

            // The explicit NEW IS NULL test is needed because in SQL, NULL != 7 yields NULL rather
            // than true. Without it, clearing a cover would never clean up the image. Rewriting
            // the same id, or replacing a NULL cover, does not fire.
            connection.executeSQL(
                """
                CREATE TRIGGER IF NOT EXISTS clean_image_after_track_cover_update
                AFTER UPDATE OF track_cover_image_id ON tracks
                WHEN OLD.track_cover_image_id IS NOT NULL
                  AND (NEW.track_cover_image_id IS NULL OR NEW.track_cover_image_id != OLD.track_cover_image_id)
                BEGIN
                    DELETE FROM images
                    WHERE image_id = OLD.track_cover_image_id
                      AND NOT EXISTS (SELECT 1 FROM tracks  WHERE track_cover_image_id = OLD.track_cover_image_id)
                      AND NOT EXISTS (SELECT 1 FROM albums  WHERE album_cover_image_id = OLD.track_cover_image_id);
                END
            """.trimIndent()
            )

            // This mirrors the track delete trigger, and it checks both tables because one image
            // can be the cover of tracks and albums at once.
            connection.executeSQL(
                """
                CREATE TRIGGER IF NOT EXISTS clean_image_after_album_delete
                AFTER DELETE ON albums
                WHEN OLD.album_cover_image_id IS NOT NULL
                BEGIN
                    DELETE FROM images
                    WHERE image_id = OLD.album_cover_image_id
                      AND NOT EXISTS (SELECT 1 FROM tracks  WHERE track_cover_image_id = OLD.album_cover_image_id)
                      AND NOT EXISTS (SELECT 1 FROM albums  WHERE album_cover_image_id = OLD.album_cover_image_id);
                END
            """.trimIndent()
            )

            // Same firing rule as the track cover update: only a non-null cover that is changed or
            // cleared triggers cleanup.
            connection.executeSQL(
                """
                CREATE TRIGGER IF NOT EXISTS clean_image_after_album_cover_update
                AFTER UPDATE OF album_cover_image_id ON albums
                WHEN OLD.album_cover_image_id IS NOT NULL
                  AND (NEW.album_cover_image_id IS NULL OR NEW.album_cover_image_id != OLD.album_cover_image_id)
                BEGIN
                    DELETE FROM images
                    WHERE image_id = OLD.album_cover_image_id
                      AND NOT EXISTS (SELECT 1 FROM tracks  WHERE track_cover_image_id = OLD.album_cover_image_id)
                      AND NOT EXISTS (SELECT 1 FROM albums  WHERE album_cover_image_id = OLD.album_cover_image_id);
                END
            """.trimIndent()
            )
        }
    }

    /**
     * Clears all snapshots and sync sessions and resets the pending-changes flag of every source.
     */
    val MIGRATION_11_12 = object : Migration(11, 12) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // With no WHERE clause, every row is removed, and an empty table is a no-op.
            connection.executeSQL("DELETE FROM snapshots")
            connection.executeSQL("DELETE FROM sync_sessions")
            // Reset the pending-changes flag on every source.
            connection.executeSQL("UPDATE source_instances SET pending_changes = 0")
        }
    }

    /**
     * Adds the `merge_suggestions` table and its indexes.
     */
    val MIGRATION_12_13 = object : Migration(12, 13) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows. The track ids are plain
            // integers with no foreign key, so deleting a track does not cascade into this table.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS merge_suggestions (
                    id         INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    track_id_a INTEGER NOT NULL,
                    track_id_b INTEGER NOT NULL,
                    score      REAL    NOT NULL,
                    status     TEXT    NOT NULL,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // Uniqueness covers the ordered pair. Inserting (4, 9) twice fails, but (9, 4) is a
            // different key and is accepted.
            connection.executeSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_merge_suggestions_track_id_a_track_id_b " +
                        "ON merge_suggestions (track_id_a, track_id_b)"
            )
            // This index is non-unique, so any number of suggestions may share one status value.
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_merge_suggestions_status " +
                        "ON merge_suggestions (status)"
            )
        }
    }
}
