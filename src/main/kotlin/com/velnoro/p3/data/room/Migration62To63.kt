package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Migration: add previous_name column to tags table, unless it is already there.
 */
class Migration62To63 : Migration(62, 63) {
    override suspend fun migrate(connection: SQLiteConnection) {
        if (!Migrations.hasTable(connection, "tags")) return
        // SQLite rejects adding a column that already exists, so this check lets the migration run
        // twice safely.
        if (Migrations.hasColumn(connection, "tags", "previous_name")) return
        connection.executeSQL("ALTER TABLE tags ADD COLUMN previous_name TEXT")
    }
}
