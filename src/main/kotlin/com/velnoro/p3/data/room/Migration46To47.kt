/*
 * Creates capture_posts with status and creation-time indexes for the 46-to-47 step, then adds
 * local_track_json to a table that already existed without it.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

class Migration46To47 : Migration(46, 47) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // IF NOT EXISTS leaves an earlier table as it is, so its columns can still lack
        // local_track_json.
        connection.executeSQL("""
            CREATE TABLE IF NOT EXISTS capture_posts (
                id TEXT NOT NULL PRIMARY KEY,
                provider TEXT NOT NULL,
                source_url TEXT,
                raw_text TEXT,
                created_at_ms INTEGER NOT NULL,
                user_status TEXT NOT NULL,
                local_track_json TEXT
            )
        """.trimIndent())

        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_capture_posts_user_status ON capture_posts(user_status)")
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_capture_posts_created_at ON capture_posts(created_at_ms)")

        if (!Migrations.hasTable(connection, "capture_posts")) return
        // Adding the column only when it is absent avoids the error SQLite raises for a duplicate
        // column.
        if (!Migrations.hasColumn(connection, "capture_posts", "local_track_json")) {
            connection.executeSQL(
                "ALTER TABLE capture_posts ADD COLUMN local_track_json TEXT")
        }
    }
}
