/*
 * Upgrades to version 44 in two independent steps: a guarded column add on source_tracks, then an
 * unconditional create of observation_client_state.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Adds `local_observation_subject_id` to `source_tracks` when that table exists
 * and lacks the column, then creates `observation_client_state`.
 */
class Migration43To44 : Migration(43, 44) {

    override suspend fun migrate(connection: SQLiteConnection) {
        // The two checks skip the ALTER when the table is absent or already has the column, so it
        // only runs where it can add a new column, and existing rows then read NULL.
        if (Migrations.hasTable(connection, "source_tracks")) {
            if (!Migrations.hasColumn(connection, "source_tracks", "local_observation_subject_id")) {
                connection.executeSQL(
                    "ALTER TABLE source_tracks ADD COLUMN local_observation_subject_id TEXT",
                )
            }
        }
        // Created whether or not source_tracks exists, and IF NOT EXISTS keeps an existing table
        // as it is.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS observation_client_state (
                singleton_id INTEGER NOT NULL PRIMARY KEY,
                client_instance_id TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }
}
