/*
 * Fetches at most one tag, identified by its source, source id and id at source. readTag prepares
 * the SQL and binds the three key values to its placeholders in that order, turning the source
 * enum into stored text first. It then resolves column positions by name and reads only the first
 * row, mapping it the same way as the ranked-tags reader. Conversions in both directions use the
 * converters object carried by the TagDao_Impl argument. The statement is closed in a finally
 * block on every path.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus

// Looks up a single tag by source, source id and id at source; null when no row matches.
internal suspend fun readTag(
    connection: SQLiteConnection,
    sql: String,
    impl: TagDao_Impl,
    source: SourceTypeEntity,
    sourceId: Long,
    idAtSource: String,
): TagEntity? {
    // The statement is prepared and closed within this call; the caller keeps ownership of the
    // connection.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // Placeholders are numbered from 1, and the three values are bound in the order source,
        // sourceId, idAtSource, so the SQL's placeholders must appear in that order.
        var _argIndex: Int = 1
        val _tmp: String
        // The enum goes through the same converters object that reads it back, so the text
        // compared in the query uses the stored encoding.
        _tmp = impl.__converters.fromSourceEnumToString(source)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, idAtSource)
        // Columns are resolved after binding and before stepping; if a required name is missing
        // from the result, the call throws before any row is read.
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPreviousName: Int = getColumnIndexOrThrow(_stmt, "previous_name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt,
            "parent_folder_id_at_source")
        val _columnIndexOfPlatformListKind: Int = getColumnIndexOrThrow(_stmt, "platform_list_kind")
        val _columnIndexOfVisibility: Int = getColumnIndexOrThrow(_stmt, "visibility")
        val _columnIndexOfCanGetTracks: Int = getColumnIndexOrThrow(_stmt, "can_get_tracks")
        val _columnIndexOfCanAddTracks: Int = getColumnIndexOrThrow(_stmt, "can_add_tracks")
        val _columnIndexOfCanRemoveTracks: Int = getColumnIndexOrThrow(_stmt, "can_remove_tracks")
        val _columnIndexOfHasOrder: Int = getColumnIndexOrThrow(_stmt, "has_order")
        val _columnIndexOfCanReorder: Int = getColumnIndexOrThrow(_stmt, "can_reorder")
        val _columnIndexOfAllowsDuplicateTracks: Int = getColumnIndexOrThrow(_stmt,
            "allows_duplicate_tracks")
        val _columnIndexOfCanRenameAtSource: Int = getColumnIndexOrThrow(_stmt,
            "can_rename_at_source")
        val _columnIndexOfCanDeleteAtSource: Int = getColumnIndexOrThrow(_stmt,
            "can_delete_at_source")
        val _columnIndexOfCanPlaceInFolder: Int = getColumnIndexOrThrow(_stmt,
            "can_place_in_folder")
        // Only one row is read; if the key matched more than one row, the extra rows are dropped
        // when the statement closes.
        val _result: TagEntity?
        if (_stmt.step()) {
            val _tmpSource: SourceTypeEntity
            val _tmp_1: String
            // Source, ids, name, type and status are read with no NULL check, so these columns are
            // expected to hold values.
            _tmp_1 = _stmt.getText(_columnIndexOfSource)
            _tmpSource = impl.__converters.fromStringToSourceEnum(_tmp_1)
            val _tmpSourceId: Long
            _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
            val _tmpTagIdAtSource: String
            _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
            val _tmpName: String
            _tmpName = _stmt.getText(_columnIndexOfName)
            // Nullable text and numeric columns are checked with isNull first, so a SQL NULL
            // becomes Kotlin null.
            val _tmpPreviousName: String?
            if (_stmt.isNull(_columnIndexOfPreviousName)) {
                _tmpPreviousName = null
            } else {
                _tmpPreviousName = _stmt.getText(_columnIndexOfPreviousName)
            }
            val _tmpType: String
            _tmpType = _stmt.getText(_columnIndexOfType)
            val _tmpComments: String?
            if (_stmt.isNull(_columnIndexOfComments)) {
                _tmpComments = null
            } else {
                _tmpComments = _stmt.getText(_columnIndexOfComments)
            }
            val _tmpStatus: TagStatus
            val _tmp_2: String
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
            // Status text becomes TagStatus through the converters, just as the source did above.
            _tmpStatus = impl.__converters.fromStringToTagStatus(_tmp_2)
            val _tmpLinkGroupId: Long?
            if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
                _tmpLinkGroupId = null
            } else {
                // The link group id is kept as a full Long, with no narrowing.
                _tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
            }
            val _tmpParentFolderIdAtSource: String?
            if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
                _tmpParentFolderIdAtSource = null
            } else {
                _tmpParentFolderIdAtSource = _stmt.getText(_columnIndexOfParentFolderIdAtSource)
            }
            val _tmpPlatformListKind: String?
            if (_stmt.isNull(_columnIndexOfPlatformListKind)) {
                _tmpPlatformListKind = null
            } else {
                _tmpPlatformListKind = _stmt.getText(_columnIndexOfPlatformListKind)
            }
            val _tmpVisibility: String?
            if (_stmt.isNull(_columnIndexOfVisibility)) {
                _tmpVisibility = null
            } else {
                _tmpVisibility = _stmt.getText(_columnIndexOfVisibility)
            }
            // Each flag is read as an integer: NULL stays null, 0 gives false and any non-zero
            // value gives true. For example, 1 gives true, and 4294967296 gives false because
            // toInt keeps only the low 32 bits.
            val _tmp_3: Int?
            if (_stmt.isNull(_columnIndexOfCanGetTracks)) {
                _tmp_3 = null
            } else {
                _tmp_3 = _stmt.getLong(_columnIndexOfCanGetTracks).toInt()
            }
            val _tmpCanGetTracks: Boolean?
            _tmpCanGetTracks = if (_tmp_3 == null) {
                null
            } else {
                _tmp_3 != 0
            }
            // The same three-way flag rule repeats for every remaining flag, ending with
            // can_place_in_folder.
            val _tmp_4: Int?
            if (_stmt.isNull(_columnIndexOfCanAddTracks)) {
                _tmp_4 = null
            } else {
                _tmp_4 = _stmt.getLong(_columnIndexOfCanAddTracks).toInt()
            }
            val _tmpCanAddTracks: Boolean?
            _tmpCanAddTracks = if (_tmp_4 == null) {
                null
            } else {
                _tmp_4 != 0
            }
            val _tmp_5: Int?
            if (_stmt.isNull(_columnIndexOfCanRemoveTracks)) {
                _tmp_5 = null
            } else {
                _tmp_5 = _stmt.getLong(_columnIndexOfCanRemoveTracks).toInt()
            }
            val _tmpCanRemoveTracks: Boolean?
            _tmpCanRemoveTracks = if (_tmp_5 == null) {
                null
            } else {
                _tmp_5 != 0
            }
            val _tmp_6: Int?
            if (_stmt.isNull(_columnIndexOfHasOrder)) {
                _tmp_6 = null
            } else {
                _tmp_6 = _stmt.getLong(_columnIndexOfHasOrder).toInt()
            }
            val _tmpHasOrder: Boolean?
            _tmpHasOrder = if (_tmp_6 == null) {
                null
            } else {
                _tmp_6 != 0
            }
            val _tmp_7: Int?
            if (_stmt.isNull(_columnIndexOfCanReorder)) {
                _tmp_7 = null
            } else {
                _tmp_7 = _stmt.getLong(_columnIndexOfCanReorder).toInt()
            }
            val _tmpCanReorder: Boolean?
            _tmpCanReorder = if (_tmp_7 == null) {
                null
            } else {
                _tmp_7 != 0
            }
            val _tmp_8: Int?
            if (_stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) {
                _tmp_8 = null
            } else {
                _tmp_8 = _stmt.getLong(_columnIndexOfAllowsDuplicateTracks).toInt()
            }
            val _tmpAllowsDuplicateTracks: Boolean?
            _tmpAllowsDuplicateTracks = if (_tmp_8 == null) {
                null
            } else {
                _tmp_8 != 0
            }
            val _tmp_9: Int?
            if (_stmt.isNull(_columnIndexOfCanRenameAtSource)) {
                _tmp_9 = null
            } else {
                _tmp_9 = _stmt.getLong(_columnIndexOfCanRenameAtSource).toInt()
            }
            val _tmpCanRenameAtSource: Boolean?
            _tmpCanRenameAtSource = if (_tmp_9 == null) {
                null
            } else {
                _tmp_9 != 0
            }
            val _tmp_10: Int?
            if (_stmt.isNull(_columnIndexOfCanDeleteAtSource)) {
                _tmp_10 = null
            } else {
                _tmp_10 = _stmt.getLong(_columnIndexOfCanDeleteAtSource).toInt()
            }
            val _tmpCanDeleteAtSource: Boolean?
            _tmpCanDeleteAtSource = if (_tmp_10 == null) {
                null
            } else {
                _tmp_10 != 0
            }
            // can_place_in_folder is the last flag read; like the others, it can come back as
            // null, true or false.
            val _tmp_11: Int?
            if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) {
                _tmp_11 = null
            } else {
                _tmp_11 = _stmt.getLong(_columnIndexOfCanPlaceInFolder).toInt()
            }
            val _tmpCanPlaceInFolder: Boolean?
            _tmpCanPlaceInFolder = if (_tmp_11 == null) {
                null
            } else {
                _tmp_11 != 0
            }
            // Arguments are positional, so this order must match TagEntity's constructor
            // parameters, exactly as in the ranked-tags reader.
            _result = TagEntity(_tmpSource,_tmpSourceId,_tmpTagIdAtSource,_tmpName,_tmpPreviousName,_tmpType,_tmpComments,_tmpStatus,_tmpLinkGroupId,_tmpParentFolderIdAtSource,_tmpPlatformListKind,_tmpVisibility,_tmpCanGetTracks,_tmpCanAddTracks,_tmpCanRemoveTracks,_tmpHasOrder,_tmpCanReorder,_tmpAllowsDuplicateTracks,_tmpCanRenameAtSource,_tmpCanDeleteAtSource,_tmpCanPlaceInFolder)
        } else {
            // An empty result is reported as null; the caller decides whether a missing tag is an
            // error.
            _result = null
        }
        return _result
    } finally {
        // Closing in finally releases the statement even when binding, lookup or conversion
        // throws.
        _stmt.close()
    }
}
