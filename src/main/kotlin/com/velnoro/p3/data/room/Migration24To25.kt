/*
 * Runs as a fixed sequence: it inserts two source_instances rows, then re-points matching
 * source_tracks rows to them, then applies the same re-pointing to track_sources when that table
 * exists. Each UPDATE finds the new instance's id by type with a subquery, so the inserts must run
 * first.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Moves Beatport and Beatsource tracks that were stored under `source_type = RekordboxFile`
 * to their own source instances.
 */
internal class Migration24To25 : Migration(24, 25) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // Adds the Beatport and Beatsource source instances.
        connection.executeSQL(
            "INSERT INTO source_instances (type, status, pending_changes) " +
                "VALUES ('RekordboxBeatport', 'Active', 0)",
        )
        connection.executeSQL(
            "INSERT INTO source_instances (type, status, pending_changes) " +
                "VALUES ('RekordboxBeatsource', 'Active', 0)",
        )
        // A row is selected when its id_at_source contains the pattern anywhere, because of the
        // leading and trailing %, and SQLite's default LIKE ignores ASCII case. If several
        // instances of that type exist, LIMIT 1 picks one id.
        connection.executeSQL(
            """
            UPDATE source_tracks
            SET source_type = 'RekordboxBeatport',
                source_id = (SELECT id FROM source_instances WHERE type = 'RekordboxBeatport' LIMIT 1)
            WHERE source_type = 'RekordboxFile'
              AND id_at_source LIKE '%beatport:tracks%'
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            UPDATE source_tracks
            SET source_type = 'RekordboxBeatsource',
                source_id = (SELECT id FROM source_instances WHERE type = 'RekordboxBeatsource' LIMIT 1)
            WHERE source_type = 'RekordboxFile'
              AND id_at_source LIKE '%beatsource:tracks%'
            """.trimIndent(),
        )
        // track_sources.track_source: only if the table exists.
        if (!Migrations.hasTable(connection, "track_sources")) return
        // Returning early when track_sources is missing still keeps the inserts and source_tracks
        // updates made above.
        connection.executeSQL(
            """
            UPDATE track_sources
            SET track_source = 'RekordboxBeatport',
                source_id = (SELECT id FROM source_instances WHERE type = 'RekordboxBeatport' LIMIT 1)
            WHERE track_source = 'RekordboxFile'
              AND track_id_at_source LIKE '%beatport:tracks%'
            """.trimIndent(),
        )
        // This matches Beatsource ids in track_id_at_source the same way as the Beatport update
        // above.
        connection.executeSQL(
            """
            UPDATE track_sources
            SET track_source = 'RekordboxBeatsource',
                source_id = (SELECT id FROM source_instances WHERE type = 'RekordboxBeatsource' LIMIT 1)
            WHERE track_source = 'RekordboxFile'
              AND track_id_at_source LIKE '%beatsource:tracks%'
            """.trimIndent(),
        )
    }
}
