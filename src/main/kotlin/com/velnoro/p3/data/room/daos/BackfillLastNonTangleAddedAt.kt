/*
 * Fills in tangle_added_at on tracks that lack it, using the earliest dateAdded recorded for that
 * track by any non-TANGLE surface_service_seen entry. It runs as one UPDATE statement through
 * performSuspending in its write, in-transaction form, and it returns the number of rows the
 * statement changed.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Backfill existing tracks: for each track that has at least one non-TANGLE
 * surface_service_seen entry whose dateAdded is non-null, set tangle_added_at
 * from the min non-null per-service dateAdded. Only touches rows where
 * tangle_added_at IS NULL.
 */
internal suspend fun PostMigrationDao_Impl.backfillLastNonTangleAddedAt(): Int {
    // The EXISTS clause repeats the subquery's filter, so tracks with no dated non-TANGLE entry
    // are not touched and do not add to the count. For example, a track seen by one service at 300
    // and 120 and by TANGLE at 50 gets 120.
    val _sql: String = "\n" +
            "            UPDATE tracks\n" +
            "               SET tangle_added_at = (\n" +
            "                   SELECT MIN(date_added)\n" +
            "                     FROM surface_service_seen\n" +
            "                    WHERE surface_service_seen.tangle_track_id = tracks.id\n" +
            "                      AND surface_source != 'TANGLE'\n" +
            "                      AND date_added IS NOT NULL\n" +
            "               )\n" +
            "             WHERE tangle_added_at IS NULL\n" +
            "               AND EXISTS (\n" +
            "                   SELECT 1 FROM surface_service_seen\n" +
            "                    WHERE surface_service_seen.tangle_track_id = tracks.id\n" +
            "                      AND surface_source != 'TANGLE'\n" +
            "                      AND date_added IS NOT NULL\n" +
            "               )\n" +
            "        "
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _result: Int
        try {
            _stmt.step()
            // getTotalChangedRows reads the change count of the UPDATE just stepped, so it is the
            // number of tracks that received a date.
            _result = getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
        _result
    }
}
