/*
 * Loads the tag rows that a query matches for a list of track ids and maps each row into a
 * TagEntity. The ids are bound first, then every column index is resolved by name, then each row
 * is decoded field by field. Text enums go through the DAO's converters, and integer flags become
 * nullable booleans. The prepared statement is owned here and is closed in the finally block, both
 * on normal return and on exceptions.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus

internal fun readTagsForTracks(
    connection: SQLiteConnection,
    sql: String,
    trackIds: List<Long>,
    impl: TrackDao_Impl
): List<TagEntity> {
    // The caller's sql must carry one placeholder per track id, because the binding below fills
    // positions 1 through trackIds.size and nothing else.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // SQLite placeholders are 1-based, so for trackIds [7, 9] the loop binds 7 to position 1
        // and 9 to position 2, leaving _argIndex at 3. An empty list binds nothing.
        var _argIndex = 1
        for (_item: Long in trackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Indices are looked up by column name rather than by position, so the query may return
        // its columns in any order. getColumnIndexOrThrow throws if a named column is absent from
        // the result.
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
        val _columnIndexOfCanPlaceInFolder: Int = getColumnIndexOrThrow(_stmt, "can_place_in_folder")
        // Each stepped row yields one TagEntity, in the order the query returns the rows. If the
        // query returns the same tag for several tracks, every copy is kept.
        val _result: MutableList<TagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TagEntity
          val _tmpSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSource)
          // tag_source is stored as text and is mapped to SourceTypeEntity by the converters
          // shared on the DAO implementation.
          _tmpSource = impl.__converters.fromStringToSourceEnum(_tmp)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          // Nullable text columns are tested with isNull before they are read, so a SQL NULL
          // becomes a Kotlin null rather than being read as text.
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
          // status is also stored as text and goes through the converter to TagStatus. It is read
          // without a null check, so the column is expected to be non-null.
          _tmpStatus = impl.__converters.fromStringToTagStatus(_tmp_1)
          val _tmpLinkGroupId: Long?
          if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
            _tmpLinkGroupId = null
          } else {
            // link_group_id is the only nullable integer id. NULL maps to null; otherwise the
            // stored long is kept as it is.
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
          // Each capability flag is stored as an integer. NULL stays null, 0 becomes false and any
          // other value becomes true, so 1 and 2 both read as true. The same pattern repeats for
          // the eight flags that follow.
          val _tmpCanGetTracks: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfCanGetTracks)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCanGetTracks).toInt()
          }
          _tmpCanGetTracks = _tmp_2?.let { it != 0 }
          val _tmpCanAddTracks: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCanAddTracks)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCanAddTracks).toInt()
          }
          _tmpCanAddTracks = _tmp_3?.let { it != 0 }
          val _tmpCanRemoveTracks: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfCanRemoveTracks)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfCanRemoveTracks).toInt()
          }
          _tmpCanRemoveTracks = _tmp_4?.let { it != 0 }
          val _tmpHasOrder: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfHasOrder)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfHasOrder).toInt()
          }
          _tmpHasOrder = _tmp_5?.let { it != 0 }
          val _tmpCanReorder: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfCanReorder)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfCanReorder).toInt()
          }
          _tmpCanReorder = _tmp_6?.let { it != 0 }
          val _tmpAllowsDuplicateTracks: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfAllowsDuplicateTracks).toInt()
          }
          _tmpAllowsDuplicateTracks = _tmp_7?.let { it != 0 }
          val _tmpCanRenameAtSource: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfCanRenameAtSource)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfCanRenameAtSource).toInt()
          }
          _tmpCanRenameAtSource = _tmp_8?.let { it != 0 }
          val _tmpCanDeleteAtSource: Boolean?
          val _tmp_9: Int?
          if (_stmt.isNull(_columnIndexOfCanDeleteAtSource)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getLong(_columnIndexOfCanDeleteAtSource).toInt()
          }
          _tmpCanDeleteAtSource = _tmp_9?.let { it != 0 }
          val _tmpCanPlaceInFolder: Boolean?
          val _tmp_10: Int?
          if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getLong(_columnIndexOfCanPlaceInFolder).toInt()
          }
          _tmpCanPlaceInFolder = _tmp_10?.let { it != 0 }
          // The arguments are positional, so their order here must match the TagEntity
          // constructor's parameter order. Swapping two fields of the same type, such as two
          // Boolean? flags, would still compile.
          _item_1 =
              TagEntity(_tmpSource,_tmpSourceId,_tmpTagIdAtSource,_tmpName,_tmpPreviousName,_tmpType,_tmpComments,_tmpStatus,_tmpLinkGroupId,_tmpParentFolderIdAtSource,_tmpPlatformListKind,_tmpVisibility,_tmpCanGetTracks,_tmpCanAddTracks,_tmpCanRemoveTracks,_tmpHasOrder,_tmpCanReorder,_tmpAllowsDuplicateTracks,_tmpCanRenameAtSource,_tmpCanDeleteAtSource,_tmpCanPlaceInFolder)
          _result.add(_item_1)
        }
        // Returns an empty list when no row matches.
        return _result
    } finally {
        // Closing here releases the statement even when a converter or getColumnIndexOrThrow
        // throws.
        _stmt.close()
    }
}
