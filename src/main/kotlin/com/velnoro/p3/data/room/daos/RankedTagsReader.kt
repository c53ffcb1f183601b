/*
 * Maps each result row of a tag query into a TagEntity. Before reading any row, readRankedTags
 * prepares the given SQL on the caller's connection and looks up every expected column position by
 * name. It then steps through the rows and turns each column into the matching constructor
 * argument. Source and status text go through the converters held by the TagDao_Impl argument,
 * NULL columns become Kotlin null, and the integer flag columns become nullable Booleans. A
 * finally block closes the statement whether mapping finishes or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus

// Runs the ranked-tags query and maps every row to a TagEntity.
internal suspend fun readRankedTags(
    connection: SQLiteConnection,
    sql: String,
    impl: TagDao_Impl,
): List<TagEntity> {
    // This function owns the statement and releases it in the finally block below; the connection
    // belongs to the caller and stays open.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // Positions are looked up by name before the first step, so the query may list its columns
        // in any order, but a column name absent from the result throws here before any row is
        // read.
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
        // Rows are added in the order step yields them, so any ranking comes from the SQL itself,
        // since nothing is sorted here; a query with no rows gives an empty list.
        val _result: MutableList<TagEntity> = mutableListOf()
        // step returns false once the rows are used up, which ends the loop.
        while (_stmt.step()) {
            val _item: TagEntity
            val _tmpSource: SourceTypeEntity
            val _tmp: String
            // tag_source, source_id, tag_id_at_source, name, type and status are read with no NULL
            // check, so the mapping relies on these columns holding values.
            _tmp = _stmt.getText(_columnIndexOfSource)
            // Stored text becomes the source enum through the DAO's converters, which decide what
            // happens with text they do not recognise.
            _tmpSource = impl.__converters.fromStringToSourceEnum(_tmp)
            val _tmpSourceId: Long
            _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
            val _tmpTagIdAtSource: String
            _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
            val _tmpName: String
            _tmpName = _stmt.getText(_columnIndexOfName)
            // Each nullable column is checked with isNull before it is read, so a SQL NULL becomes
            // Kotlin null rather than some default text or number.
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
            val _tmp_1: String
            _tmp_1 = _stmt.getText(_columnIndexOfStatus)
            // Status text is mapped to TagStatus by the same converters object used for the
            // source.
            _tmpStatus = impl.__converters.fromStringToTagStatus(_tmp_1)
            val _tmpLinkGroupId: Long?
            if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
                _tmpLinkGroupId = null
            } else {
                // link_group_id keeps its full 64-bit value, unlike the flag columns below, which
                // are narrowed to Int.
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
            // Flag columns hold integers: NULL stays null, 0 becomes false and any other value
            // becomes true, so both 1 and -1 read as true. Because the value is narrowed to Int
            // first, only its low 32 bits count, and 4294967296 reads as false.
            val _tmp_2: Int?
            if (_stmt.isNull(_columnIndexOfCanGetTracks)) {
                _tmp_2 = null
            } else {
                _tmp_2 = _stmt.getLong(_columnIndexOfCanGetTracks).toInt()
            }
            val _tmpCanGetTracks: Boolean?
            _tmpCanGetTracks = if (_tmp_2 == null) {
                null
            } else {
                _tmp_2 != 0
            }
            // The same NULL, zero and non-zero rule applies to every remaining flag, down to
            // can_place_in_folder.
            val _tmp_3: Int?
            if (_stmt.isNull(_columnIndexOfCanAddTracks)) {
                _tmp_3 = null
            } else {
                _tmp_3 = _stmt.getLong(_columnIndexOfCanAddTracks).toInt()
            }
            val _tmpCanAddTracks: Boolean?
            _tmpCanAddTracks = if (_tmp_3 == null) {
                null
            } else {
                _tmp_3 != 0
            }
            val _tmp_4: Int?
            if (_stmt.isNull(_columnIndexOfCanRemoveTracks)) {
                _tmp_4 = null
            } else {
                _tmp_4 = _stmt.getLong(_columnIndexOfCanRemoveTracks).toInt()
            }
            val _tmpCanRemoveTracks: Boolean?
            _tmpCanRemoveTracks = if (_tmp_4 == null) {
                null
            } else {
                _tmp_4 != 0
            }
            val _tmp_5: Int?
            if (_stmt.isNull(_columnIndexOfHasOrder)) {
                _tmp_5 = null
            } else {
                _tmp_5 = _stmt.getLong(_columnIndexOfHasOrder).toInt()
            }
            val _tmpHasOrder: Boolean?
            _tmpHasOrder = if (_tmp_5 == null) {
                null
            } else {
                _tmp_5 != 0
            }
            val _tmp_6: Int?
            if (_stmt.isNull(_columnIndexOfCanReorder)) {
                _tmp_6 = null
            } else {
                _tmp_6 = _stmt.getLong(_columnIndexOfCanReorder).toInt()
            }
            val _tmpCanReorder: Boolean?
            _tmpCanReorder = if (_tmp_6 == null) {
                null
            } else {
                _tmp_6 != 0
            }
            val _tmp_7: Int?
            if (_stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) {
                _tmp_7 = null
            } else {
                _tmp_7 = _stmt.getLong(_columnIndexOfAllowsDuplicateTracks).toInt()
            }
            val _tmpAllowsDuplicateTracks: Boolean?
            _tmpAllowsDuplicateTracks = if (_tmp_7 == null) {
                null
            } else {
                _tmp_7 != 0
            }
            val _tmp_8: Int?
            if (_stmt.isNull(_columnIndexOfCanRenameAtSource)) {
                _tmp_8 = null
            } else {
                _tmp_8 = _stmt.getLong(_columnIndexOfCanRenameAtSource).toInt()
            }
            val _tmpCanRenameAtSource: Boolean?
            _tmpCanRenameAtSource = if (_tmp_8 == null) {
                null
            } else {
                _tmp_8 != 0
            }
            val _tmp_9: Int?
            if (_stmt.isNull(_columnIndexOfCanDeleteAtSource)) {
                _tmp_9 = null
            } else {
                _tmp_9 = _stmt.getLong(_columnIndexOfCanDeleteAtSource).toInt()
            }
            val _tmpCanDeleteAtSource: Boolean?
            _tmpCanDeleteAtSource = if (_tmp_9 == null) {
                null
            } else {
                _tmp_9 != 0
            }
            // This is the last of the nine flags; each keeps null as a separate third state rather
            // than folding it into false.
            val _tmp_10: Int?
            if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) {
                _tmp_10 = null
            } else {
                _tmp_10 = _stmt.getLong(_columnIndexOfCanPlaceInFolder).toInt()
            }
            val _tmpCanPlaceInFolder: Boolean?
            _tmpCanPlaceInFolder = if (_tmp_10 == null) {
                null
            } else {
                _tmp_10 != 0
            }
            // Arguments are passed by position, so their order must match TagEntity's constructor:
            // source fields, name fields, status, link group, folder, list kind, visibility, then
            // the nine flags in the order read above.
            _item = TagEntity(_tmpSource,_tmpSourceId,_tmpTagIdAtSource,_tmpName,_tmpPreviousName,_tmpType,_tmpComments,_tmpStatus,_tmpLinkGroupId,_tmpParentFolderIdAtSource,_tmpPlatformListKind,_tmpVisibility,_tmpCanGetTracks,_tmpCanAddTracks,_tmpCanRemoveTracks,_tmpHasOrder,_tmpCanReorder,_tmpAllowsDuplicateTracks,_tmpCanRenameAtSource,_tmpCanDeleteAtSource,_tmpCanPlaceInFolder)
            _result.add(_item)
        }
        // The finally block still runs after this return, so the list is complete before the
        // statement closes.
        return _result
    } finally {
        // Closing here also covers failures thrown by the converters or by a column lookup partway
        // through.
        _stmt.close()
    }
}
