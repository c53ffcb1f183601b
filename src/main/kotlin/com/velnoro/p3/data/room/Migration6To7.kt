/*
 * Moves the schema from version 6 to 7 by adding a nullable track_id_at_source column to
 * track_tags, indexing it, then filling it in two passes. The first pass copies the id from a
 * matching ACTIVE row in track_playlist_positions. The second touches only rows still NULL, taking
 * the id from track_sources when exactly one distinct id exists for that track and source. The
 * passes must run in this order, since the fallback's IS NULL filter depends on the first pass.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

class Migration6To7 : Migration(6, 7) {
    /**
     * For example, track_sources rows holding ids 'a' and 'b' give a count of 2, so that
     * track_tags row stays NULL; 'a' and 'a' give 1, so it gets 'a'.
     */
    override suspend fun migrate(connection: SQLiteConnection) {
        // Existing rows start as NULL here, and rows neither pass can match keep that NULL.
        connection.executeSQL("ALTER TABLE track_tags ADD COLUMN track_id_at_source TEXT DEFAULT NULL")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_tags_track_id_at_source ON track_tags (track_id_at_source)")

        // Backfill via track_playlist_positions
        connection.executeSQL("""
            UPDATE track_tags
            SET track_id_at_source = (
                SELECT tpp.track_id_at_playlist_source
                FROM track_playlist_positions tpp
                WHERE tpp.track_id = track_tags.track_id
                  AND tpp.tag_source = track_tags.tag_source
                  AND tpp.source_id = track_tags.source_id
                  AND tpp.tag_id_at_source = track_tags.tag_id_at_source
                  AND tpp.status = 'ACTIVE'
                LIMIT 1
            )
            WHERE EXISTS (
                SELECT 1 FROM track_playlist_positions tpp
                WHERE tpp.track_id = track_tags.track_id
                  AND tpp.tag_source = track_tags.tag_source
                  AND tpp.source_id = track_tags.source_id
                  AND tpp.tag_id_at_source = track_tags.tag_id_at_source
                  AND tpp.status = 'ACTIVE'
            )
        """.trimIndent())

        // Fallback for remaining NULLs:
        // take the per-source track identity from track_sources when it is unambiguous
        connection.executeSQL("""
            UPDATE track_tags
            SET track_id_at_source = (
                SELECT ts.track_id_at_source
                FROM track_sources ts
                WHERE ts.track_id = track_tags.track_id
                  AND ts.source_id = track_tags.source_id
                LIMIT 1
            )
            WHERE track_id_at_source IS NULL
              AND (
                SELECT COUNT(DISTINCT ts.track_id_at_source)
                FROM track_sources ts
                WHERE ts.track_id = track_tags.track_id
                  AND ts.source_id = track_tags.source_id
              ) = 1
        """.trimIndent())
    }
}
