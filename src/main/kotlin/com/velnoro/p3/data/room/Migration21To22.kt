package com.velnoro.p3.data.room

import androidx.sqlite.async.executeSQL
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection

/**
 * Artist/title normalisation.
 *
 * Adds title_norm + artist_name_norm columns to tracks + track_artists
 * (TEXT NOT NULL, defaulting to an empty string).
 *
 * Adds an index on each of the two new columns.
 *
 * Marks the entanglement normalisation backfill post-migration job as pending.
 */
class Migration21To22 : Migration(21, 22) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // SQLite rejects ADD COLUMN ... NOT NULL without a non-null default. Existing rows hold ''
        // until the backfill job fills them.
        connection.executeSQL("ALTER TABLE tracks ADD COLUMN title_norm TEXT NOT NULL DEFAULT ''")
        connection.executeSQL("ALTER TABLE track_artists ADD COLUMN artist_name_norm TEXT NOT NULL DEFAULT ''")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_tracks_title_norm` ON `tracks` (`title_norm`)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_track_artists_artist_name_norm` ON `track_artists` (`artist_name_norm`)")
        // OR REPLACE sets the flag back to 'pending' even if the key was already present.
        connection.executeSQL("INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) VALUES ('post_migration.entanglement_normalisation_backfill_v1', 'pending')")
    }
}
