/*
 * Looks up at most one tag. It runs a caller-supplied SQL query with three bound parameters and,
 * if a first row exists, builds a single TagEntity from it; otherwise it returns null. The
 * TagDao_Impl passed as `this` supplies __converters, used to bind the source enum as text and to
 * rebuild the source and status enums from stored text. Column positions are found by name before
 * the row is read. Each value is then null-checked and converted and passed to the TagEntity
 * constructor. The statement lives only for this call and is closed on every exit.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus

/**
 * Unlike the sibling lookup there is no group id: the first three positional parameters of _sql
 * receive source, sourceId and idAtSource, in that order.
 */
internal fun SQLiteConnection.observeTagQuery(
  _sql: String,
  `this`: TagDao_Impl,
  source: SourceTypeEntity,
  sourceId: Long,
  idAtSource: String,
): TagEntity? {
  // Prepared outside the try, so only a successfully prepared statement reaches the finally block
  // that closes it.
  val _stmt: SQLiteStatement = prepare(_sql)
  try {
    // Indices are 1-based here, so index 1 is the source text rather than a group id as in the
    // sibling query.
    var _argIndex: Int = 1
    // The bound text comes from the same converter that later decodes tag_source, so stored values
    // must use that text form to match.
    val _tmp: String = `this`.__converters.fromSourceEnumToString(source)
    _stmt.bindText(_argIndex, _tmp)
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, idAtSource)
    // Lookups run before step(), so a query missing any of these columns throws even when it would
    // match no row.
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
    // Only one step() is taken. If the query yields several rows, the first one is returned and
    // the rest are never read; with no rows the result is null.
    val _result: TagEntity?
    if (_stmt.step()) {
      val _tmpTagSource: String
      _tmpTagSource = _stmt.getText(_columnIndexOfTagSource)
      // Text read from tag_source is turned back into SourceTypeEntity by the converter.
      val _tmpTagSource_1: SourceTypeEntity = `this`.__converters.fromStringToSourceEnum(_tmpTagSource)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpTagIdAtSource: String
      _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      // isNull is checked before reading, so SQL NULL becomes Kotlin null rather than text.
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
      val _tmpStatus: String
      _tmpStatus = _stmt.getText(_columnIndexOfStatus)
      // The status column holds text that the converter maps to TagStatus.
      val _tmpStatus_1: TagStatus = `this`.__converters.fromStringToTagStatus(_tmpStatus)
      // link_group_id is optional: NULL gives null, otherwise the stored integer is read as a
      // Long.
      val _tmpLinkGroupId: Long?
      if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
        _tmpLinkGroupId = null
      } else {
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
      // Each flag column is read as an integer and mapped three ways: NULL → null, 0 → false, any
      // non-zero value → true (e.g. 1 or 5 → true). The remaining flags below use the same
      // pattern.
      val _tmpCanGetTracks: Boolean?
      val _tmp_1: Int?
      if (_stmt.isNull(_columnIndexOfCanGetTracks)) {
        _tmp_1 = null
      } else {
        _tmp_1 = _stmt.getLong(_columnIndexOfCanGetTracks).toInt()
      }
      _tmpCanGetTracks = _tmp_1?.let { it != 0 }
      val _tmpCanAddTracks: Boolean?
      val _tmp_2: Int?
      if (_stmt.isNull(_columnIndexOfCanAddTracks)) {
        _tmp_2 = null
      } else {
        _tmp_2 = _stmt.getLong(_columnIndexOfCanAddTracks).toInt()
      }
      _tmpCanAddTracks = _tmp_2?.let { it != 0 }
      val _tmpCanRemoveTracks: Boolean?
      val _tmp_3: Int?
      if (_stmt.isNull(_columnIndexOfCanRemoveTracks)) {
        _tmp_3 = null
      } else {
        _tmp_3 = _stmt.getLong(_columnIndexOfCanRemoveTracks).toInt()
      }
      _tmpCanRemoveTracks = _tmp_3?.let { it != 0 }
      val _tmpHasOrder: Boolean?
      val _tmp_4: Int?
      if (_stmt.isNull(_columnIndexOfHasOrder)) {
        _tmp_4 = null
      } else {
        _tmp_4 = _stmt.getLong(_columnIndexOfHasOrder).toInt()
      }
      _tmpHasOrder = _tmp_4?.let { it != 0 }
      val _tmpCanReorder: Boolean?
      val _tmp_5: Int?
      if (_stmt.isNull(_columnIndexOfCanReorder)) {
        _tmp_5 = null
      } else {
        _tmp_5 = _stmt.getLong(_columnIndexOfCanReorder).toInt()
      }
      _tmpCanReorder = _tmp_5?.let { it != 0 }
      val _tmpAllowsDuplicateTracks: Boolean?
      val _tmp_6: Int?
      if (_stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) {
        _tmp_6 = null
      } else {
        _tmp_6 = _stmt.getLong(_columnIndexOfAllowsDuplicateTracks).toInt()
      }
      _tmpAllowsDuplicateTracks = _tmp_6?.let { it != 0 }
      val _tmpCanRenameAtSource: Boolean?
      val _tmp_7: Int?
      if (_stmt.isNull(_columnIndexOfCanRenameAtSource)) {
        _tmp_7 = null
      } else {
        _tmp_7 = _stmt.getLong(_columnIndexOfCanRenameAtSource).toInt()
      }
      _tmpCanRenameAtSource = _tmp_7?.let { it != 0 }
      val _tmpCanDeleteAtSource: Boolean?
      val _tmp_8: Int?
      if (_stmt.isNull(_columnIndexOfCanDeleteAtSource)) {
        _tmp_8 = null
      } else {
        _tmp_8 = _stmt.getLong(_columnIndexOfCanDeleteAtSource).toInt()
      }
      _tmpCanDeleteAtSource = _tmp_8?.let { it != 0 }
      val _tmpCanPlaceInFolder: Boolean?
      val _tmp_9: Int?
      if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) {
        _tmp_9 = null
      } else {
        _tmp_9 = _stmt.getLong(_columnIndexOfCanPlaceInFolder).toInt()
      }
      _tmpCanPlaceInFolder = _tmp_9?.let { it != 0 }
      // Values are passed positionally and must match the TagEntity constructor's parameter order;
      // several neighbours share a type, so a misordering would not be caught at compile time.
      _result = TagEntity(_tmpTagSource_1,_tmpSourceId,_tmpTagIdAtSource,_tmpName,_tmpPreviousName,_tmpType,_tmpComments,_tmpStatus_1,_tmpLinkGroupId,_tmpParentFolderIdAtSource,_tmpPlatformListKind,_tmpVisibility,_tmpCanGetTracks,_tmpCanAddTracks,_tmpCanRemoveTracks,_tmpHasOrder,_tmpCanReorder,_tmpAllowsDuplicateTracks,_tmpCanRenameAtSource,_tmpCanDeleteAtSource,_tmpCanPlaceInFolder)
    } else {
      // An empty result gives null rather than an exception, so callers must read null as no tag
      // found for that source, sourceId and idAtSource.
      _result = null
    }
    return _result
  } finally {
    // Runs after the return value is computed as well as on exceptions, so the statement never
    // outlives this call.
    _stmt.close()
  }
}
