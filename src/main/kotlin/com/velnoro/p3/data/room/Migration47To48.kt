/*
 * Creates capture_posts and its two indexes first, so the column probes below always inspect an
 * existing table. It then adds each missing column behind its own probe, so partly upgraded tables
 * pass without duplicate-column errors.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Ensures capture_posts exists with the local_track_json, parse_intent and submitted_at_ms
 * columns, adding any that an older table lacks.
 */
class Migration47To48 : Migration(47, 48) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // A fresh table gets all nine columns, so the three probes below find every column and add
        // nothing.
        connection.executeSQL("""
            CREATE TABLE IF NOT EXISTS capture_posts (
                id TEXT NOT NULL PRIMARY KEY,
                provider TEXT NOT NULL,
                source_url TEXT,
                raw_text TEXT,
                created_at_ms INTEGER NOT NULL,
                user_status TEXT NOT NULL,
                local_track_json TEXT,
                parse_intent TEXT,
                submitted_at_ms INTEGER
            )
        """.trimIndent())

        // Index names match the 46-to-47 step, so these statements do nothing when those indexes
        // are already present.
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_capture_posts_user_status ON capture_posts(user_status)")
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_capture_posts_created_at ON capture_posts(created_at_ms)")

        if (!Migrations.hasColumn(connection, "capture_posts", "local_track_json")) {
            connection.executeSQL(
                "ALTER TABLE capture_posts ADD COLUMN local_track_json TEXT")
        }
        if (!Migrations.hasColumn(connection, "capture_posts", "parse_intent")) {
            connection.executeSQL(
                "ALTER TABLE capture_posts ADD COLUMN parse_intent TEXT")
        }
        // Columns added here are nullable without defaults, so rows already stored read null for
        // them.
        if (!Migrations.hasColumn(connection, "capture_posts", "submitted_at_ms")) {
            connection.executeSQL(
                "ALTER TABLE capture_posts ADD COLUMN submitted_at_ms INTEGER")
        }
    }
}
