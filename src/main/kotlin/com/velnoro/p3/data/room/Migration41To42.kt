/*
 * Adds one nullable INTEGER slide column to capture_post_parses and two to capture_extractions.
 * None has a default, so rows already present read NULL in each.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/** Adds slide columns to capture parses and extractions. */
class Migration41To42 : Migration(41, 42) {
    override suspend fun migrate(connection: SQLiteConnection) {
        connection.executeSQL(
            "ALTER TABLE capture_post_parses ADD COLUMN slide_count INTEGER",
        )
        connection.executeSQL(
            "ALTER TABLE capture_extractions ADD COLUMN slide_index INTEGER",
        )
        connection.executeSQL(
            "ALTER TABLE capture_extractions ADD COLUMN slide_count INTEGER",
        )
    }
}
