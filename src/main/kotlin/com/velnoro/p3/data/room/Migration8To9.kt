package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Migration from version 8 to 9.
 *
 * - Purges synchronization snapshots and sessions to reset syncing state.
 * - Resets pending local change counters of all source instances.
 * - Erases track_sources rows without album information when a row for the same track,
 *   source and external track id with album information exists.
 */
internal class Migration8To9 : Migration(8, 9) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // Snapshots, sync sessions and pending change counters are all cleared in this one step.
        connection.executeSQL("DELETE FROM snapshots")
        connection.executeSQL("DELETE FROM sync_sessions")
        // The delete below only removes an album-less row when a sibling row with the same track,
        // track_source, source_id and track_id_at_source has an album. A track that has only
        // album-less rows keeps them.
        connection.executeSQL("UPDATE source_instances SET pending_changes = 0")
        // Delete sources with empty album where non-empty album source exists
        connection.executeSQL("""
            DELETE FROM track_sources
            WHERE album_id_at_source = ''
              AND EXISTS (
                SELECT 1 FROM track_sources ts2
                WHERE ts2.track_id = track_sources.track_id
                  AND ts2.track_source = track_sources.track_source
                  AND ts2.track_id_at_source = track_sources.track_id_at_source
                  AND ts2.source_id = track_sources.source_id
                  AND ts2.album_id_at_source != ''
              )
        """.trimIndent())
    }
}
