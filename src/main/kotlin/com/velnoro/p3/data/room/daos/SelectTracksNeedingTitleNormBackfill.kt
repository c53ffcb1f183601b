/*
 * Reads a batch of tracks that have a title but an empty title_norm, so the caller can fill in the
 * normalized value with updateTrackTitleNorm.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.selectTracksNeedingTitleNormBackfill(limit: Int): List<PostMigrationDao.TrackTitleRow> {
    // A row with a non-empty title_norm no longer matches, so repeated calls move forward through
    // the table. Ordering by id keeps each batch stable. For example, a limit of 200 returns the
    // 200 lowest matching ids.
    val _sql: String = "\n" + "            SELECT id, title\n" + "              FROM tracks\n" + "             WHERE title_norm = ''\n" + "               AND title IS NOT NULL\n" + "          ORDER BY id\n" + "             LIMIT ?\n" + "        "
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, limit.toLong())
            val _result: MutableList<PostMigrationDao.TrackTitleRow> = mutableListOf()
            // Each row maps by position: the id at index 0 and the title at index 1.
            while (_stmt.step()) {
                val _item: PostMigrationDao.TrackTitleRow
                val _tmpId: Long
                _tmpId = _stmt.getLong(0)
                val _tmpTitle: String
                _tmpTitle = _stmt.getText(1)
                _item = PostMigrationDao.TrackTitleRow(_tmpId, _tmpTitle)
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }
}
