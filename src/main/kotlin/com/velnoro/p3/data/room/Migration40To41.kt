/*
 * Moves the database from version 40 to 41 by creating five capture tables, each followed by its
 * secondary indexes, and then dropping pending_capture_items. Every statement runs in sequence on
 * the one connection passed to migrate. Each create uses IF NOT EXISTS, so a table or index
 * already present is left as it is rather than failing. No rows are copied out of
 * pending_capture_items before it is dropped. The new tables refer to posts only through plain
 * post_id text columns, with no foreign key constraints.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Adds the capture tables with their indexes and drops `pending_capture_items`.
 */
class Migration40To41 : Migration(40, 41) {
    /**
     * Statements run in order, and each CREATE INDEX follows its table's CREATE TABLE because
     * indexing a table that does not yet exist fails.
     */
    override suspend fun migrate(connection: SQLiteConnection) {
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS capture_posts (
                id TEXT NOT NULL PRIMARY KEY,
                provider TEXT NOT NULL,
                source_url TEXT,
                raw_text TEXT,
                created_at_ms INTEGER NOT NULL,
                user_status TEXT NOT NULL
            )
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_posts_user_status ON capture_posts(user_status)
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_posts_created_at ON capture_posts(created_at_ms)
            """.trimIndent(),
        )
        // Keyed by post_id, so a post can hold at most one parse row, and a second insert with the
        // same post_id conflicts on the primary key.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS capture_post_parses (
                post_id TEXT NOT NULL PRIMARY KEY,
                parse_status TEXT NOT NULL,
                parse_error_code TEXT,
                author_handle TEXT,
                caption_snippet TEXT,
                preview_image_key TEXT,
                fingerprint TEXT,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_post_parses_parse_status ON capture_post_parses(parse_status)
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_post_parses_updated_at ON capture_post_parses(updated_at_ms)
            """.trimIndent(),
        )
        // Keyed by its own id, with post_id indexed but not unique, so one post can have many
        // extraction rows; stale is 0 for inserts that leave it out.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS capture_extractions (
                id TEXT NOT NULL PRIMARY KEY,
                post_id TEXT NOT NULL,
                content_hash_hex TEXT NOT NULL,
                kind TEXT NOT NULL,
                title TEXT,
                artists_json TEXT,
                album TEXT,
                isrc TEXT,
                confidence REAL,
                provenance_json TEXT,
                stale INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_extractions_post_id ON capture_extractions(post_id)
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_extractions_updated_at ON capture_extractions(updated_at_ms)
            """.trimIndent(),
        )
        // Same id and post_id shape as capture_extractions, but its post_id gets no index; only
        // status and updated_at_ms are indexed below.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS capture_extraction_states (
                id TEXT NOT NULL PRIMARY KEY,
                post_id TEXT NOT NULL,
                content_hash_hex TEXT NOT NULL,
                status TEXT NOT NULL,
                saved_track_sync_id TEXT,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_extraction_states_status ON capture_extraction_states(status)
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_extraction_states_updated_at ON capture_extraction_states(updated_at_ms)
            """.trimIndent(),
        )
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS capture_match_hints (
                id TEXT NOT NULL PRIMARY KEY,
                post_id TEXT NOT NULL,
                content_hash_hex TEXT NOT NULL,
                candidates_json TEXT,
                searched_platforms_json TEXT,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Only updated_at_ms is indexed for capture_match_hints, so lookups by post_id or
        // content_hash_hex have no index to use.
        connection.executeSQL(
            """
            CREATE INDEX IF NOT EXISTS index_capture_match_hints_updated_at ON capture_match_hints(updated_at_ms)
            """.trimIndent(),
        )
        // Runs after all the creates and discards any rows still held in the old table.
        connection.executeSQL(
            "DROP TABLE IF EXISTS pending_capture_items",
        )
    }
}
