package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Schema 5 → 6. Adds a `RekordboxTidal` source instance and moves the `RekordboxFile` track
 * sources whose id at the source contains `tidal:tracks` to it.
 */
class Migration5To6 : Migration(5, 6) {
    override suspend fun migrate(connection: SQLiteConnection) {
        connection.executeSQL(
            "INSERT INTO source_instances (type, status, pending_changes) " +
                "VALUES ('RekordboxTidal', 'Active', 0)",
        )
        // LIMIT 1 picks one RekordboxTidal row, and the insert above guarantees one exists. LIKE
        // ignores ASCII case.
        connection.executeSQL(
            """
            UPDATE track_sources
            SET track_source = 'RekordboxTidal',
                source_id = (SELECT id FROM source_instances WHERE type = 'RekordboxTidal' LIMIT 1)
            WHERE track_source = 'RekordboxFile'
              AND track_id_at_source LIKE '%tidal:tracks%'
            """.trimIndent(),
        )
    }
}
