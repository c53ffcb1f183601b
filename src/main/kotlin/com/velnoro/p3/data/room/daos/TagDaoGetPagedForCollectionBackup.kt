/*
 * Builds a suspend block that, given an open connection, prepares the supplied SQL, binds a page
 * size and a start offset, and turns every returned row into a TagEntity for a collection backup.
 * Column positions are looked up by name once. Each row is then decoded field by field: text
 * columns become enums through __converters, nullable columns are checked for NULL, and integer
 * flag columns become nullable booleans. The statement is closed in a finally block whether
 * decoding succeeds or throws, and the caller owns the connection.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus

/**
 * Query block that reads one page of tags for a collection backup.
 * The statement binds [limit] to the first and [offset] to the second parameter.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal fun TagDao_Impl.getPagedForCollectionBackup(
    sql: String,
    limit: Int,
    offset: Int,
): suspend (SQLiteConnection) -> List<TagEntity> = { _connection ->
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // SQLite parameter indexes start at 1, so the SQL's first placeholder receives limit and its
    // second receives offset. For SQL ending in LIMIT ? OFFSET ?, a limit of 50 and an offset of
    // 100 yields rows 101 to 150 of the ordered result; swapping the two would read a different
    // page.
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, offset.toLong())
    // Indexes are resolved by column name once, before any row is stepped, so the SQL may list its
    // columns in any order. getColumnIndexOrThrow throws when a named column is absent, which
    // fails the whole call before any row is read.
    val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfPreviousName: Int = getColumnIndexOrThrow(_stmt, "previous_name")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
    val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "parent_folder_id_at_source")
    val _columnIndexOfPlatformListKind: Int = getColumnIndexOrThrow(_stmt, "platform_list_kind")
    val _columnIndexOfVisibility: Int = getColumnIndexOrThrow(_stmt, "visibility")
    val _columnIndexOfCanGetTracks: Int = getColumnIndexOrThrow(_stmt, "can_get_tracks")
    val _columnIndexOfCanAddTracks: Int = getColumnIndexOrThrow(_stmt, "can_add_tracks")
    val _columnIndexOfCanRemoveTracks: Int = getColumnIndexOrThrow(_stmt, "can_remove_tracks")
    val _columnIndexOfHasOrder: Int = getColumnIndexOrThrow(_stmt, "has_order")
    val _columnIndexOfCanReorder: Int = getColumnIndexOrThrow(_stmt, "can_reorder")
    val _columnIndexOfAllowsDuplicateTracks: Int = getColumnIndexOrThrow(_stmt, "allows_duplicate_tracks")
    val _columnIndexOfCanRenameAtSource: Int = getColumnIndexOrThrow(_stmt, "can_rename_at_source")
    val _columnIndexOfCanDeleteAtSource: Int = getColumnIndexOrThrow(_stmt, "can_delete_at_source")
    val _columnIndexOfCanPlaceInFolder: Int = getColumnIndexOrThrow(_stmt, "can_place_in_folder")
    // This list stays empty when the page has no rows, for example when the offset is past the
    // last tag, so the block returns an empty list rather than null.
    val _result: MutableList<TagEntity> = mutableListOf()
    // step moves to the next row and returns false once the rows run out, and each pass adds
    // exactly one TagEntity.
    while (_stmt.step()) {
      val _item: TagEntity
      val _tmpTagSource: SourceTypeEntity
      val _tmpTagSourceText: String
      // tag_source is read as text without a null check and handed to
      // __converters.fromStringToSourceEnum to get its SourceTypeEntity value.
      _tmpTagSourceText = _stmt.getText(_columnIndexOfTagSource)
      _tmpTagSource = __converters.fromStringToSourceEnum(_tmpTagSourceText)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpTagIdAtSource: String
      _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      // Nullable columns are tested with isNull before reading, so a SQL NULL becomes Kotlin null
      // instead of being read as text.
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
      val _tmpStatusText: String
      // status is read as text like tag_source and converted to TagStatus through the same
      // converters instance.
      _tmpStatusText = _stmt.getText(_columnIndexOfStatus)
      _tmpStatus = __converters.fromStringToTagStatus(_tmpStatusText)
      val _tmpLinkGroupId: Long?
      if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
        _tmpLinkGroupId = null
      } else {
        // link_group_id is read as a Long only when the column holds a value; otherwise it stays
        // null.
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
      // Boolean columns are stored as integers; NULL stays null
      val _tmpCanGetTracks: Boolean?
      val _tmpCanGetTracksInt: Int?
      if (_stmt.isNull(_columnIndexOfCanGetTracks)) {
        _tmpCanGetTracksInt = null
      } else {
        // A stored 1 becomes true and a stored 0 becomes false through the it != 0 test below, and
        // any other nonzero value also counts as true.
        _tmpCanGetTracksInt = _stmt.getLong(_columnIndexOfCanGetTracks).toInt()
      }
      _tmpCanGetTracks = _tmpCanGetTracksInt?.let { it != 0 }
      val _tmpCanAddTracks: Boolean?
      val _tmpCanAddTracksInt: Int?
      if (_stmt.isNull(_columnIndexOfCanAddTracks)) {
        _tmpCanAddTracksInt = null
      } else {
        _tmpCanAddTracksInt = _stmt.getLong(_columnIndexOfCanAddTracks).toInt()
      }
      _tmpCanAddTracks = _tmpCanAddTracksInt?.let { it != 0 }
      val _tmpCanRemoveTracks: Boolean?
      val _tmpCanRemoveTracksInt: Int?
      if (_stmt.isNull(_columnIndexOfCanRemoveTracks)) {
        _tmpCanRemoveTracksInt = null
      } else {
        _tmpCanRemoveTracksInt = _stmt.getLong(_columnIndexOfCanRemoveTracks).toInt()
      }
      _tmpCanRemoveTracks = _tmpCanRemoveTracksInt?.let { it != 0 }
      val _tmpHasOrder: Boolean?
      val _tmpHasOrderInt: Int?
      if (_stmt.isNull(_columnIndexOfHasOrder)) {
        _tmpHasOrderInt = null
      } else {
        _tmpHasOrderInt = _stmt.getLong(_columnIndexOfHasOrder).toInt()
      }
      _tmpHasOrder = _tmpHasOrderInt?.let { it != 0 }
      val _tmpCanReorder: Boolean?
      val _tmpCanReorderInt: Int?
      if (_stmt.isNull(_columnIndexOfCanReorder)) {
        _tmpCanReorderInt = null
      } else {
        _tmpCanReorderInt = _stmt.getLong(_columnIndexOfCanReorder).toInt()
      }
      _tmpCanReorder = _tmpCanReorderInt?.let { it != 0 }
      val _tmpAllowsDuplicateTracks: Boolean?
      val _tmpAllowsDuplicateTracksInt: Int?
      if (_stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) {
        _tmpAllowsDuplicateTracksInt = null
      } else {
        _tmpAllowsDuplicateTracksInt = _stmt.getLong(_columnIndexOfAllowsDuplicateTracks).toInt()
      }
      _tmpAllowsDuplicateTracks = _tmpAllowsDuplicateTracksInt?.let { it != 0 }
      val _tmpCanRenameAtSource: Boolean?
      val _tmpCanRenameAtSourceInt: Int?
      if (_stmt.isNull(_columnIndexOfCanRenameAtSource)) {
        _tmpCanRenameAtSourceInt = null
      } else {
        _tmpCanRenameAtSourceInt = _stmt.getLong(_columnIndexOfCanRenameAtSource).toInt()
      }
      _tmpCanRenameAtSource = _tmpCanRenameAtSourceInt?.let { it != 0 }
      val _tmpCanDeleteAtSource: Boolean?
      val _tmpCanDeleteAtSourceInt: Int?
      if (_stmt.isNull(_columnIndexOfCanDeleteAtSource)) {
        _tmpCanDeleteAtSourceInt = null
      } else {
        _tmpCanDeleteAtSourceInt = _stmt.getLong(_columnIndexOfCanDeleteAtSource).toInt()
      }
      _tmpCanDeleteAtSource = _tmpCanDeleteAtSourceInt?.let { it != 0 }
      val _tmpCanPlaceInFolder: Boolean?
      val _tmpCanPlaceInFolderInt: Int?
      if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) {
        _tmpCanPlaceInFolderInt = null
      } else {
        _tmpCanPlaceInFolderInt = _stmt.getLong(_columnIndexOfCanPlaceInFolder).toInt()
      }
      _tmpCanPlaceInFolder = _tmpCanPlaceInFolderInt?.let { it != 0 }
      // Arguments are passed by position, so their order must follow the TagEntity constructor.
      // Adding or moving a column means changing both the index lookup above and this call.
      _item =
          TagEntity(_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpName,_tmpPreviousName,_tmpType,_tmpComments,_tmpStatus,_tmpLinkGroupId,_tmpParentFolderIdAtSource,_tmpPlatformListKind,_tmpVisibility,_tmpCanGetTracks,_tmpCanAddTracks,_tmpCanRemoveTracks,_tmpHasOrder,_tmpCanReorder,_tmpAllowsDuplicateTracks,_tmpCanRenameAtSource,_tmpCanDeleteAtSource,_tmpCanPlaceInFolder)
      _result.add(_item)
    }
    // The filled list is the lambda's result once every row of the page has been read.
    _result
  } finally {
    // Closing in finally releases the prepared statement even when a column lookup or converter
    // throws partway through a page.
    _stmt.close()
  }
}
