/*
 * Maps every row of a query to a MergeSuggestionEntity and returns them in row order, so an empty
 * result gives an empty list. Column positions are looked up by name once, before the loop. The
 * status text goes through the dao's converters. The statement is closed even if a lookup or
 * conversion throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus

internal suspend fun observePendingSuggestions(
    connection: SQLiteConnection,
    sql: String,
    dao: MergeSuggestionDao_Impl
): List<MergeSuggestionEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // Throws at once if the query has no column with this name, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackIdA: Int = getColumnIndexOrThrow(_stmt, "track_id_a")
        val _columnIndexOfTrackIdB: Int = getColumnIndexOrThrow(_stmt, "track_id_b")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfMergeOrigin: Int = getColumnIndexOrThrow(_stmt, "merge_origin")
        val _result: MutableList<MergeSuggestionEntity> = mutableListOf()
        while (_stmt.step()) {
            val _item: MergeSuggestionEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpTrackIdA: Long
            _tmpTrackIdA = _stmt.getLong(_columnIndexOfTrackIdA)
            val _tmpTrackIdB: Long
            _tmpTrackIdB = _stmt.getLong(_columnIndexOfTrackIdB)
            val _tmpScore: Double
            _tmpScore = _stmt.getDouble(_columnIndexOfScore)
            val _tmpStatus: MergeSuggestionStatus
            val _tmp: String
            _tmp = _stmt.getText(_columnIndexOfStatus)
            // Status is stored as text and becomes a MergeSuggestionStatus through the dao's
            // shared converters, the reverse of the conversion updateStatus applies when binding.
            _tmpStatus = dao.__converters.fromStringToMergeSuggestionStatus(_tmp)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            val _tmpMergeOrigin: String?
            if (_stmt.isNull(_columnIndexOfMergeOrigin)) {
                _tmpMergeOrigin = null
            } else {
                _tmpMergeOrigin = _stmt.getText(_columnIndexOfMergeOrigin)
            }
            // The arguments follow the constructor's order: id, both track ids, score, status, the
            // two timestamps and merge origin.
            _item =
                MergeSuggestionEntity(_tmpId,_tmpTrackIdA,_tmpTrackIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpMergeOrigin)
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}
