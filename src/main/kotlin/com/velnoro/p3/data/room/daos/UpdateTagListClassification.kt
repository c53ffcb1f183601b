/*
 * Writes the list-kind, visibility and nine capability flags onto one tags row, found by its
 * source, source id and id at that source.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun PostMigrationDao_Impl.updateTagListClassification(
    platformListKind: String,
    visibility: String,
    canGetTracks: Boolean,
    canAddTracks: Boolean,
    canRemoveTracks: Boolean,
    hasOrder: Boolean,
    canReorder: Boolean,
    allowsDuplicateTracks: Boolean,
    canRenameAtSource: Boolean,
    canDeleteAtSource: Boolean,
    canPlaceInFolder: Boolean,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
) {
    // The eleven SET placeholders come first and the three WHERE placeholders last. The bind
    // indexes 1 to 14 below must follow this order. If no tag matches the three keys, the
    // statement changes nothing and raises no error. No count is returned.
    val _sql: String = "\n" + "            UPDATE tags\n" + "               SET platform_list_kind = ?,\n" + "                   visibility = ?,\n" + "                   can_get_tracks = ?,\n" + "                   can_add_tracks = ?,\n" + "                   can_remove_tracks = ?,\n" + "                   has_order = ?,\n" + "                   can_reorder = ?,\n" + "                   allows_duplicate_tracks = ?,\n" + "                   can_rename_at_source = ?,\n" + "                   can_delete_at_source = ?,\n" + "                   can_place_in_folder = ?\n" + "             WHERE source = ?\n" + "               AND source_id = ?\n" + "               AND tag_id_at_source = ?\n" + "        "
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, platformListKind)
            _argIndex = 2
            _stmt.bindText(_argIndex, visibility)
            _argIndex = 3
            // Booleans are stored as integers, 1 for true and 0 for false. For example,
            // canGetTracks = true binds 1 at index 3.
            val _tmp: Int = if (canGetTracks) 1 else 0
            _stmt.bindLong(_argIndex, _tmp.toLong())
            _argIndex = 4
            val _tmp_1: Int = if (canAddTracks) 1 else 0
            _stmt.bindLong(_argIndex, _tmp_1.toLong())
            _argIndex = 5
            val _tmp_2: Int = if (canRemoveTracks) 1 else 0
            _stmt.bindLong(_argIndex, _tmp_2.toLong())
            _argIndex = 6
            val _tmp_3: Int = if (hasOrder) 1 else 0
            _stmt.bindLong(_argIndex, _tmp_3.toLong())
            _argIndex = 7
            val _tmp_4: Int = if (canReorder) 1 else 0
            _stmt.bindLong(_argIndex, _tmp_4.toLong())
            _argIndex = 8
            val _tmp_5: Int = if (allowsDuplicateTracks) 1 else 0
            _stmt.bindLong(_argIndex, _tmp_5.toLong())
            _argIndex = 9
            val _tmp_6: Int = if (canRenameAtSource) 1 else 0
            _stmt.bindLong(_argIndex, _tmp_6.toLong())
            _argIndex = 10
            val _tmp_7: Int = if (canDeleteAtSource) 1 else 0
            _stmt.bindLong(_argIndex, _tmp_7.toLong())
            _argIndex = 11
            val _tmp_8: Int = if (canPlaceInFolder) 1 else 0
            _stmt.bindLong(_argIndex, _tmp_8.toLong())
            _argIndex = 12
            // The enum is turned into text by the same converter that reads source columns, so the
            // comparison uses the stored form.
            _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
            _argIndex = 13
            _stmt.bindLong(_argIndex, sourceId)
            _argIndex = 14
            _stmt.bindText(_argIndex, tagIdAtSource)
            // A single step runs the UPDATE. Without a following query, the caller cannot tell
            // whether a row matched.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}
