/*
 * Finds the tags shared by every track in a given set. It joins tag rows to track_tag_cross_ref on
 * the three-column tag key and keeps only the groups whose distinct track count equals the
 * caller's trackCount and is greater than one. The SQL gets one IN placeholder per track id. The
 * ids are bound first and trackCount last, so the parameter positions depend on trackIds.size.
 * Each result row is mapped column by column into a TagEntity: stored text becomes enums through
 * __converters, and integer flags become nullable Booleans.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus

/**
 * Returns the tags linked to exactly trackCount distinct tracks among trackIds. Example: ids [5,
 * 7, 9] with trackCount 3 keep a tag linked to 5, 7 and 9 (distinct count 3) and drop a tag linked
 * only to 5 and 7 (count 2). Because of the extra > 1 test, a trackCount of 1 or less always
 * yields an empty list. Duplicate ids never raise the distinct count, so [5, 5] with trackCount 2
 * matches nothing.
 */
public suspend fun TrackDao_Impl.getCommonTagsForTracks(trackIds: List<Long>,
      trackCount: Int): List<TagEntity> {
    // Sets how many IN placeholders the SQL gets and where the trackCount parameter lands.
    val _inputSize: Int = trackIds.size
    // The text is built on each call because the IN list length varies with trackIds. Grouping by
    // the same three columns used in the join gives one row per tag, and COUNT(DISTINCT
    // ttc.track_id) counts how many of the requested tracks carry that tag.
    val _sql: String = """
        |
        |        SELECT t.* FROM tag t
        |        INNER JOIN track_tag_cross_ref ttc ON t.tag_source = ttc.tag_source 
        |            AND t.source_id = ttc.tag_source_id 
        |            AND t.tag_id_at_source = ttc.tag_id_at_source
        |        WHERE ttc.track_id IN (${getQuestionMarks(count = _inputSize)})
        |        GROUP BY t.tag_source, t.source_id, t.tag_id_at_source
        |        HAVING COUNT(DISTINCT ttc.track_id) = ? AND COUNT(DISTINCT ttc.track_id) > 1
        |    
        """.trimMargin()
    // Runs the read on a connection flagged read-only, outside a transaction, and suspends until
    // the block returns the mapped list.
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite bind positions start at 1, so the ids fill positions 1 through trackIds.size in
        // list order.
        var _argIndex: Int = 1
        for (_item: Long in trackIds) {
          _stmt.bindLong(index = _argIndex, value = _item)
          _argIndex++
        }
        // The track count placeholder follows the IN-list placeholders
        var _argIndex_1: Int = 1 + _inputSize
        // Example: with three ids, trackCount is bound at position 4, which matches the single ?
        // in the HAVING clause.
        _stmt.bindLong(index = _argIndex_1, value = trackCount.toLong())
        // Column positions are looked up once by name before stepping, so the mapping does not
        // depend on the column order of t.*. A missing column throws instead of reading the wrong
        // field.
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "tag_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(stmt = _stmt, name = "name")
        val _columnIndexOfPreviousName: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "previous_name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(stmt = _stmt, name = "type")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(stmt = _stmt, name = "comments")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(stmt = _stmt, name = "status")
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "link_group_id")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(stmt = _stmt,
            name = "parent_folder_id_at_source")
        val _columnIndexOfPlatformListKind: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "platform_list_kind")
        val _columnIndexOfVisibility: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "visibility")
        val _columnIndexOfCanGetTracks: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "can_get_tracks")
        val _columnIndexOfCanAddTracks: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "can_add_tracks")
        val _columnIndexOfCanRemoveTracks: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "can_remove_tracks")
        val _columnIndexOfHasOrder: Int = getColumnIndexOrThrow(stmt = _stmt, name = "has_order")
        val _columnIndexOfCanReorder: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "can_reorder")
        val _columnIndexOfAllowsDuplicateTracks: Int = getColumnIndexOrThrow(stmt = _stmt,
            name = "allows_duplicate_tracks")
        val _columnIndexOfCanRenameAtSource: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "can_rename_at_source")
        val _columnIndexOfCanDeleteAtSource: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "can_delete_at_source")
        val _columnIndexOfCanPlaceInFolder: Int = getColumnIndexOrThrow(stmt = _stmt, name =
            "can_place_in_folder")
        // Rows are appended in the order SQLite returns them, and since the query has no ORDER BY,
        // that order is unspecified.
        val _result: MutableList<TagEntity> = mutableListOf()
        // step() returns false once the rows run out, so a query with no matches leaves the list
        // empty rather than failing.
        while (_stmt.step()) {
          val _item_1: TagEntity
          val _tmp: String
          // tag_source, tag_id_at_source, name, type and status are read with no null check, so
          // these columns must hold non-null values.
          _tmp = _stmt.getText(index = _columnIndexOfTagSource)
          // The stored text is mapped to SourceTypeEntity by the shared converter; status is
          // converted the same way to TagStatus below.
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(value =
              _tmp)
          val _tmpSourceId: Long = _stmt.getLong(index = _columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(index = _columnIndexOfTagIdAtSource)
          val _tmpName: String
          _tmpName = _stmt.getText(index = _columnIndexOfName)
          val _tmpPreviousName: String?
          if (_stmt.isNull(index = _columnIndexOfPreviousName)) {
            _tmpPreviousName = null
          } else {
            _tmpPreviousName = _stmt.getText(index = _columnIndexOfPreviousName)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(index = _columnIndexOfType)
          val _tmpComments_1: String?
          if (_stmt.isNull(index = _columnIndexOfComments)) {
            _tmpComments_1 = null
          } else {
            _tmpComments_1 = _stmt.getText(index = _columnIndexOfComments)
          }
          val _tmp_1: String
          _tmp_1 = _stmt.getText(index = _columnIndexOfStatus)
          val _tmpStatus: TagStatus = __converters.fromStringToTagStatus(value = _tmp_1)
          val _tmpLinkGroupId: Long?
          if (_stmt.isNull(index = _columnIndexOfLinkGroupId)) {
            _tmpLinkGroupId = null
          } else {
            _tmpLinkGroupId = _stmt.getLong(index = _columnIndexOfLinkGroupId)
          }
          val _tmpParentFolderIdAtSource: String?
          if (_stmt.isNull(index = _columnIndexOfParentFolderIdAtSource)) {
            _tmpParentFolderIdAtSource = null
          } else {
            _tmpParentFolderIdAtSource = _stmt.getText(index =
                _columnIndexOfParentFolderIdAtSource)
          }
          val _tmpPlatformListKind: String?
          if (_stmt.isNull(index = _columnIndexOfPlatformListKind)) {
            _tmpPlatformListKind = null
          } else {
            _tmpPlatformListKind = _stmt.getText(index = _columnIndexOfPlatformListKind)
          }
          val _tmpVisibility: String?
          if (_stmt.isNull(index = _columnIndexOfVisibility)) {
            _tmpVisibility = null
          } else {
            _tmpVisibility = _stmt.getText(index = _columnIndexOfVisibility)
          }
          val _tmpCanGetTracks: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(index = _columnIndexOfCanGetTracks)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(index = _columnIndexOfCanGetTracks).toInt()
          }
          _tmpCanGetTracks = _tmp_2?.let { it != 0 }
          val _tmpCanAddTracks: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(index = _columnIndexOfCanAddTracks)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(index = _columnIndexOfCanAddTracks).toInt()
          }
          _tmpCanAddTracks = _tmp_3?.let { it != 0 }
          val _tmpCanRemoveTracks: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(index = _columnIndexOfCanRemoveTracks)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(index = _columnIndexOfCanRemoveTracks).toInt()
          }
          _tmpCanRemoveTracks = _tmp_4?.let { it != 0 }
          val _tmpHasOrder: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(index = _columnIndexOfHasOrder)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(index = _columnIndexOfHasOrder).toInt()
          }
          _tmpHasOrder = _tmp_5?.let { it != 0 }
          val _tmpCanReorder: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(index = _columnIndexOfCanReorder)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(index = _columnIndexOfCanReorder).toInt()
          }
          _tmpCanReorder = _tmp_6?.let { it != 0 }
          val _tmpAllowsDuplicateTracks: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(index = _columnIndexOfAllowsDuplicateTracks)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(index = _columnIndexOfAllowsDuplicateTracks).toInt()
          }
          _tmpAllowsDuplicateTracks = _tmp_7?.let { it != 0 }
          val _tmpCanRenameAtSource: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(index = _columnIndexOfCanRenameAtSource)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(index = _columnIndexOfCanRenameAtSource).toInt()
          }
          _tmpCanRenameAtSource = _tmp_8?.let { it != 0 }
          val _tmpCanDeleteAtSource: Boolean?
          val _tmp_9: Int?
          if (_stmt.isNull(index = _columnIndexOfCanDeleteAtSource)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getLong(index = _columnIndexOfCanDeleteAtSource).toInt()
          }
          _tmpCanDeleteAtSource = _tmp_9?.let { it != 0 }
          val _tmpCanPlaceInFolder: Boolean?
          val _tmp_10: Int?
          if (_stmt.isNull(index = _columnIndexOfCanPlaceInFolder)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getLong(index = _columnIndexOfCanPlaceInFolder).toInt()
          }
          _tmpCanPlaceInFolder = _tmp_10?.let { it != 0 }
          // Every field is passed by name, so the row maps onto TagEntity regardless of the order
          // of its constructor parameters.
          _item_1 = TagEntity(tagSource=_tmpTagSource, sourceId=_tmpSourceId,
              tagIdAtSource=_tmpTagIdAtSource, name=_tmpName,
              previousName=_tmpPreviousName, type=_tmpType, comments=_tmpComments_1,
              status=_tmpStatus, linkGroupId=_tmpLinkGroupId,
              parentFolderIdAtSource=_tmpParentFolderIdAtSource,
              platformListKind=_tmpPlatformListKind, visibility=_tmpVisibility,
              canGetTracks=_tmpCanGetTracks, canAddTracks=_tmpCanAddTracks,
              canRemoveTracks=_tmpCanRemoveTracks, hasOrder=_tmpHasOrder,
              canReorder=_tmpCanReorder, allowsDuplicateTracks=_tmpAllowsDuplicateTracks,
              canRenameAtSource=_tmpCanRenameAtSource, canDeleteAtSource=_tmpCanDeleteAtSource,
              canPlaceInFolder=_tmpCanPlaceInFolder)
          _result.add(element = _item_1)
        }
        // The mapped list is the block's value, which performSuspending hands back to the caller.
        _result
      } finally {
        // Closing in finally releases the statement even if binding, stepping or a conversion
        // throws.
        _stmt.close()
      }
    }
  }
