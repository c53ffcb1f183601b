/*
 * Reads a batch of tracks that have an artist_name but an empty artist_name_norm, so the caller
 * can compute the normalized value and store it with updateTrackArtistNorm.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.selectTrackArtistsNeedingNormBackfill(limit: Int): List<PostMigrationDao.TrackArtistKeyRow> {
    // Once a row gets a non-empty norm it no longer matches, so repeating this call drains the
    // backlog. ORDER BY id keeps batches in a stable order. For example, a limit of 500 returns
    // the 500 lowest matching ids.
    val _sql: String = "\n" + "            SELECT id, artist_name\n" + "              FROM tracks\n" + "             WHERE artist_name_norm = ''\n" + "               AND artist_name IS NOT NULL\n" + "          ORDER BY id\n" + "             LIMIT ?\n" + "        "
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, limit.toLong())
            val _result: MutableList<PostMigrationDao.TrackArtistKeyRow> = mutableListOf()
            // Each row maps by position: the id at index 0 and artist_name at index 1.
            while (_stmt.step()) {
                val _item: PostMigrationDao.TrackArtistKeyRow
                val _tmpId: Long
                _tmpId = _stmt.getLong(0)
                val _tmpArtistName: String
                _tmpArtistName = _stmt.getText(1)
                _item = PostMigrationDao.TrackArtistKeyRow(_tmpId, _tmpArtistName)
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }
}
