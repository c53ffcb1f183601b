/*
 * Moves the schema from 38 to 39 by adding an updated_at_ms column and an index on it to
 * visibility_overrides; the column add is guarded by hasColumn and the index by IF NOT EXISTS, so
 * rerunning these steps does not fail.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Migration from version 38 to version 39.
 *
 * Adds an `updated_at_ms` column to visibility_overrides and an index on it.
 */
class Migration38To39 : Migration(38, 39) {
    override suspend fun migrate(connection: SQLiteConnection) {
        Migrations.ensureVisibilityOverridesTable(connection)
        if (!Migrations.hasColumn(connection, "visibility_overrides", "updated_at_ms")) {
            // SQLite only allows adding a NOT NULL column when it has a non-null default, so
            // existing rows read 0 here.
            connection.executeSQL(
                "ALTER TABLE visibility_overrides ADD COLUMN updated_at_ms INTEGER NOT NULL DEFAULT 0"
            )
        }
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_visibility_overrides_updated_at_ms " +
                "ON visibility_overrides(updated_at_ms)"
        )
    }
}
