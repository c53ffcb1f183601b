/*
 * Reads a batch of legacy v1_tag_cache rows whose type is one of the three playlist or folder
 * kinds, so each row can be classified and written to tags.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun PostMigrationDao_Impl.selectTagsNeedingListClassification(limit: Int): List<PostMigrationDao.LegacyTagClassificationRow> {
    // Ordering by source and then source_id makes each batch deterministic. The filter is on type
    // only, so the same limit on unchanged data returns the same rows. In SQLite a negative LIMIT
    // means no limit.
    val _sql: String = "\n" + "            SELECT source, source_id, name, type\n" + "              FROM v1_tag_cache\n" + "             WHERE type IN ('SPOTIFY_PLAYLIST', 'SPOTIFY_FOLDER', 'APPLE_MUSIC_PLAYLIST')\n" + "          ORDER BY source ASC, source_id ASC\n" + "             LIMIT ?\n" + "        "
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // The Int limit is widened to Long because SQLite binds integers as 64-bit values.
            _stmt.bindLong(_argIndex, limit.toLong())
            val _result: MutableList<PostMigrationDao.LegacyTagClassificationRow> = mutableListOf()
            while (_stmt.step()) {
                val _item: PostMigrationDao.LegacyTagClassificationRow
                val _tmpSource: SourceTypeEntity?
                val _tmp: String
                _tmp = _stmt.getText(0)
                // The stored text goes through the shared converter. The field is nullable, so a
                // value the converter does not map can arrive as null.
                _tmpSource = __converters.fromStringToSourceEnum(_tmp)
                val _tmpSourceId: Long
                _tmpSourceId = _stmt.getLong(1)
                val _tmpName: String
                _tmpName = _stmt.getText(2)
                val _tmpType: String
                _tmpType = _stmt.getText(3)
                _item = PostMigrationDao.LegacyTagClassificationRow(_tmpSource, _tmpSourceId, _tmpName, _tmpType)
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }
}
