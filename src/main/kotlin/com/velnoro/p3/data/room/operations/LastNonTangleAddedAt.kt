package com.velnoro.p3.data.room.operations

import androidx.room3.TransactionScope
import androidx.room3.executeSQL
import com.velnoro.p3.data.room.Migrations

/**
 * Batched maintainer for the `tracks.last_non_tangle_added_at` cache.
 *
 * Bulk rewrites of a scope's `source_track_playlist_positions` rows run inside [recomputingOnce]: while
 * the rows are written, a row in `last_non_tangle_added_at_suppress` is present, and afterwards the cache
 * is recomputed once, set-based, for every track that had a position row in the scope before or after.
 */
object LastNonTangleAddedAt {
    /**
     * INSERT OR IGNORE because source_track_id is the primary key, so tracks noted both before and
     * after are kept once.
     */
    private const val NOTE_LIST_TRACKS_SQL = """
        INSERT OR IGNORE INTO temp.last_non_tangle_added_at_affected (source_track_id)
        SELECT source_track_id FROM source_track_playlist_positions
        WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?
    """

    /**
     * Runs [block] with the per-row cache maintenance suppressed and then recomputes the cache once for
     * the scope keyed by [tagSource]/[sourceId]/[tagIdAtSource]:
     *
     * 1. Note every track that has a position row for the scope before [block] runs.
     * 2. Insert the suppression row, run [block], and delete the suppression row again (also when
     *    [block] throws).
     * 3. Note every track the scope has a position row for afterwards.
     * 4. One bulk UPDATE recomputes the cache for all noted tracks, then the noted set is cleared.
     */
    suspend fun <T> TransactionScope<*>.recomputingOnce(tagSource: String, sourceId: Long, tagIdAtSource: String, block: suspend () -> T): T {
        // The temp table lives for the connection, so later calls reuse it.
        executeSQL("CREATE TEMP TABLE IF NOT EXISTS last_non_tangle_added_at_affected (source_track_id INTEGER PRIMARY KEY)")
        // Clears rows a previous call left behind when its block threw, because the cleanup at the
        // end never ran then.
        executeSQL("DELETE FROM temp.last_non_tangle_added_at_affected")
        // Noting before the block means tracks whose position rows the block removes are still
        // recomputed.
        noteListTracks(tagSource, sourceId, tagIdAtSource)
        // The fixed id keeps at most one suppression row.
        executeSQL("INSERT OR REPLACE INTO last_non_tangle_added_at_suppress (id) VALUES (1)")
        val result = try {
            block()
        } finally {
            // In finally so the suppression row never outlives the block, even on an exception.
            executeSQL("DELETE FROM last_non_tangle_added_at_suppress")
        }
        // Picks up tracks the block newly gave a position row in the scope.
        noteListTracks(tagSource, sourceId, tagIdAtSource)
        // One bulk recompute over the tracks noted before and after the block.
        executeSQL(RECOMPUTE_SQL)
        executeSQL("DELETE FROM temp.last_non_tangle_added_at_affected")
        return result
    }

    /** Notes every track that currently has a position row for the scope into the affected temp table. */
    private suspend fun TransactionScope<*>.noteListTracks(tagSource: String, sourceId: Long, tagIdAtSource: String) {
        usePrepared(NOTE_LIST_TRACKS_SQL) {
            it.bindText(1, tagSource)
            it.bindLong(2, sourceId)
            it.bindText(3, tagIdAtSource)
            // A single step runs the whole INSERT … SELECT, since it returns no rows.
            it.step()
        }
    }

    /** Set-based recompute for the noted tracks; only rows whose cached value changes are updated. */
    private val RECOMPUTE_SQL = """
        UPDATE tracks
        SET last_non_tangle_added_at = (
            SELECT MAX(stpp.added_at)
            FROM source_track_playlist_positions stpp
            JOIN source_tracks st ON st.id = stpp.source_track_id
            WHERE st.parent_track_id = tracks.track_id
              AND ${Migrations.LAST_NON_TANGLE_ADDED_AT_ROW_FILTER}
        )
        WHERE track_id IN (
            SELECT parent_track_id FROM source_tracks
            WHERE id IN (SELECT source_track_id FROM temp.last_non_tangle_added_at_affected)
        )
          AND last_non_tangle_added_at IS NOT (
            SELECT MAX(stpp.added_at)
            FROM source_track_playlist_positions stpp
            JOIN source_tracks st ON st.id = stpp.source_track_id
            WHERE st.parent_track_id = tracks.track_id
              AND ${Migrations.LAST_NON_TANGLE_ADDED_AT_ROW_FILTER}
        )
    """.trimIndent()
}
