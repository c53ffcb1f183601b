package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Migration: adds mirror_key and mirror_url columns to the images table,
 * then makes sure the Room annotation indexes exist.
 */
class Migration60To61 : Migration(60, 61) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // Without an images table the method returns before the index step, so no indexes are
        // ensured either.
        if (!Migrations.hasTable(connection, "images")) return

        // Each column is checked on its own, so a database that already has only one of them still
        // gets the other.
        listOf("mirror_key", "mirror_url").forEach { column ->
            if (!Migrations.hasColumn(connection, "images", column)) {
                connection.executeSQL(
                    "ALTER TABLE images ADD COLUMN $column TEXT"
                )
            }
        }

        Migrations.ensureRoomAnnotationIndexes(connection)
    }
}
