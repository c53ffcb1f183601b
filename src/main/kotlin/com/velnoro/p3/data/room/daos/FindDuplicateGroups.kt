/*
 * Lists groups of albums that share the same normalized title and artist, one result row per
 * group, reading through performSuspending in its read-only form.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.findDuplicateGroups(): List<PostMigrationDao.DuplicateAlbumGroup> {
    // HAVING keeps only groups of two or more, and it drops groups whose normalized title is
    // empty. For example, albums 4, 9 and 12 with equal title_norm and artist_norm give row_count
    // 3 and ids_csv made of those three ids joined by commas. SQLite does not promise any order
    // inside GROUP_CONCAT.
    val _sql: String = "\n" + "            SELECT title_norm, artist_norm, COUNT(*) AS row_count,\n" + "                   GROUP_CONCAT(id) AS ids_csv\n" + "              FROM albums\n" + "          GROUP BY title_norm, artist_norm\n" + "            HAVING COUNT(*) > 1\n" + "             AND title_norm <> ''\n" + "        "
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            val _result: MutableList<PostMigrationDao.DuplicateAlbumGroup> = mutableListOf()
            while (_stmt.step()) {
                val _item: PostMigrationDao.DuplicateAlbumGroup
                val _tmpTitleNorm: String
                // Column indexes 0 to 3 follow the SELECT list order: title_norm, artist_norm,
                // row_count, ids_csv.
                _tmpTitleNorm = _stmt.getText(0)
                val _tmpArtistNorm: String
                _tmpArtistNorm = _stmt.getText(1)
                val _tmpRowCount: Long
                _tmpRowCount = _stmt.getLong(2)
                val _tmpIdsCsv: String
                _tmpIdsCsv = _stmt.getText(3)
                _item = PostMigrationDao.DuplicateAlbumGroup(_tmpTitleNorm, _tmpArtistNorm, _tmpRowCount, _tmpIdsCsv)
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }
}
