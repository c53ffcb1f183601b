package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Adds `tracks.last_non_tangle_added_at`, installs the objects from
 * [Migrations.installPhaseOnePerformanceObjects], and stamps a `user_preferences` row marking
 * the backfill of the new column as pending.
 */
internal class Migration16To17 : Migration(16, 17) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // Stays NULL on every existing row until the pending backfill fills it.
        connection.executeSQL("ALTER TABLE tracks ADD COLUMN last_non_tangle_added_at INTEGER DEFAULT NULL")
        Migrations.installPhaseOnePerformanceObjects(connection)
        // OR REPLACE only overwrites an earlier row if pref_key is unique. Otherwise it adds a
        // second row.
        connection.executeSQL(
            "INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) VALUES ('post_migration.last_non_tangle_added_at_v1', 'pending')",
        )
    }
}
