package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Schema 58 → 59: creates `track_split_pairs`, reinstalls the dirty-tracking objects when
 * `collection_dirty` exists, and moves legacy track split pairs out of `user_preferences`
 * when that table exists.
 */
class Migration58To59 : Migration(58, 59) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // The key is ordered, so (a, b) and (b, a) are separate rows.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS `track_split_pairs` (
                `identity_a` TEXT NOT NULL,
                `identity_b` TEXT NOT NULL,
                `created_at_ms` INTEGER NOT NULL,
                PRIMARY KEY(`identity_a`, `identity_b`)
            )
            """.trimIndent(),
        )
        // This mirrors the precondition: tracking objects are rebuilt only where collection_dirty
        // exists.
        if (Migrations.hasTable(connection, "collection_dirty")) {
            Migrations.installDirtyTrackingObjects(connection)
        }
        // Without user_preferences there are no legacy pairs to move.
        if (!Migrations.hasTable(connection, "user_preferences")) return
        Migrations.moveLegacyTrackSplitPairs(connection)
    }
}
