/*
 * Clears the four pending-change columns on every track that has a pending_change_type, and
 * returns how many tracks were cleared.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.resetPendingChanges(): Int {
    // Rows are picked only by pending_change_type. A track whose type is NULL keeps any values in
    // the other three columns.
    val _sql: String = "\n" + "            UPDATE tracks\n" + "               SET pending_change_type     = NULL,\n" + "                   pending_change_source   = NULL,\n" + "                   pending_change_version  = NULL,\n" + "                   pending_change_baseline_membership_json = NULL\n" + "             WHERE pending_change_type IS NOT NULL\n" + "        "
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _result: Int
        try {
            _stmt.step()
            _result = getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
        _result
    }
}
