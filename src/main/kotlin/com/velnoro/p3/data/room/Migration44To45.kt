/*
 * Upgrades to version 45 by giving source_instances a nullable INTEGER last_successful_sync_at
 * column, which existing rows read as NULL.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Adds `last_successful_sync_at` to `source_instances` when that table exists
 * and lacks the column.
 */
class Migration44To45 : Migration(44, 45) {

    override suspend fun migrate(connection: SQLiteConnection) {
        // Returning early leaves the schema unchanged when the table is absent, and the column
        // check skips the ALTER when the column is already there.
        if (!Migrations.hasTable(connection, "source_instances")) return
        if (!Migrations.hasColumn(connection, "source_instances", "last_successful_sync_at")) {
            connection.executeSQL(
                "ALTER TABLE source_instances ADD COLUMN last_successful_sync_at INTEGER",
            )
        }
    }
}
