/*
 * Reads every row that the stored sql returns and turns each one into a TagEntity, keeping the
 * order the query yields. The caller supplies the query text and the TagDao_Impl. Its __converters
 * turn the stored source and status strings back into SourceTypeEntity and TagStatus. invoke
 * prepares a statement on the given connection and resolves each column's index by name once. It
 * then steps through the rows, builds one entity per row and closes the statement whether it
 * returns or throws. Between calls the instance holds only these two references, so invoke can run
 * again on any connection.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus

/**
 * Holds the query text and the dao only for invoke. The sql must select columns under the exact
 * names looked up below, or the lookup throws before any row is read.
 */
internal class TagDaoImplGetAllTags(
  private val sql: String,
  private val dao: TagDao_Impl,
) {
  /**
   * Returns rows in result order. A query that matches nothing gives an empty list, because the
   * loop body never runs.
   */
  public suspend operator fun invoke(connection: SQLiteConnection): List<TagEntity> {
    // The statement is prepared before the try. The try that follows exists so that this statement
    // is closed even when a column lookup or a converter throws partway through.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Indexes are resolved by column name once, before stepping, so the loop reads by position.
      // getColumnIndexOrThrow throws when a name is absent from the result, for example if the
      // query aliases tag_source to something else.
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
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
      // Filled in the same order the rows arrive, so any ORDER BY in sql carries straight through
      // to the caller.
      val _result: MutableList<TagEntity> = mutableListOf()
      // step moves to the next row and returns false after the last one, which ends the loop. Each
      // pass adds exactly one entity.
      while (_stmt.step()) {
        val _item: TagEntity
        val _tmpSource: SourceTypeEntity
        val _tmp: String
        // tag_source is read with no null check and decoded by the dao's converter, so every row
        // is expected to hold text in this column.
        _tmp = _stmt.getText(_columnIndexOfSource)
        _tmpSource = dao.__converters.fromStringToSourceEnum(_tmp)
        val _tmpSourceId: Long
        // source_id, tag_id_at_source and name are likewise read as required values, with no
        // isNull guard.
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
        val _tmpTagIdAtSource: String
        _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        // Nullable columns check isNull before reading, so an SQL NULL becomes a Kotlin null
        // instead of being passed through getText.
        val _tmpPreviousName: String?
        if (_stmt.isNull(_columnIndexOfPreviousName)) {
          _tmpPreviousName = null
        } else {
          _tmpPreviousName = _stmt.getText(_columnIndexOfPreviousName)
        }
        val _tmpType: String
        // type is kept as raw text with no conversion, unlike source and status.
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
        // status text goes through the same converters object as the source, but into TagStatus.
        _tmpStatus = dao.__converters.fromStringToTagStatus(_tmp_1)
        val _tmpLinkGroupId: Long?
        if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
          _tmpLinkGroupId = null
        } else {
          // link_group_id is the only nullable numeric column kept as a Long rather than mapped to
          // a Boolean.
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
        // Flags are stored as integers. NULL stays null, 0 becomes false and any other value
        // becomes true, so a stored 1 and a stored 2 both read as true.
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
        // This is the last of the nine flag columns, each decoded with the same null, zero and
        // nonzero rule.
        val _tmpCanPlaceInFolder: Boolean?
        val _tmp_10: Int?
        if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) {
          _tmp_10 = null
        } else {
          _tmp_10 = _stmt.getLong(_columnIndexOfCanPlaceInFolder).toInt()
        }
        _tmpCanPlaceInFolder = _tmp_10?.let { it != 0 }
        // Arguments are positional and must follow TagEntity's constructor order. Adding or
        // reordering a column means updating both the index lookups above and this call.
        _item =
            TagEntity(_tmpSource,_tmpSourceId,_tmpTagIdAtSource,_tmpName,_tmpPreviousName,_tmpType,_tmpComments,_tmpStatus,_tmpLinkGroupId,_tmpParentFolderIdAtSource,_tmpPlatformListKind,_tmpVisibility,_tmpCanGetTracks,_tmpCanAddTracks,_tmpCanRemoveTracks,_tmpHasOrder,_tmpCanReorder,_tmpAllowsDuplicateTracks,_tmpCanRenameAtSource,_tmpCanDeleteAtSource,_tmpCanPlaceInFolder)
        _result.add(_item)
      }
      return _result
    } finally {
      // Runs after the return value is ready or after any throw, releasing the statement on both
      // paths.
      _stmt.close()
    }
  }
}
