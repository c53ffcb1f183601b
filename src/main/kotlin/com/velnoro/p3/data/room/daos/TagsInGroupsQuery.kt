/*
 * Loads every tag row returned by a SQL query whose parameters are a list of group ids, and turns
 * each row into a TagEntity. The instance is a suspend function of SQLiteConnection, so the caller
 * passes in the connection. invoke prepares the statement, binds the ids, looks up column indexes
 * by name, steps through the rows and closes the statement in finally. Enum-like text columns go
 * through the DAO's __converters, nullable columns are checked with isNull before reading, and
 * integer flags become nullable Booleans.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus

/**
 * Holds the SQL text, the ids to bind and the DAO whose converters decode columns; binding is
 * purely positional, so the SQL is expected to have one placeholder per entry of groupIds, in the
 * same order.
 */
internal class TagsInGroupsQuery(
    private val sql: String,
    private val groupIds: List<Long>,
    private val dao: TagDao_Impl
) : suspend (SQLiteConnection) -> List<TagEntity> {
    /**
     * Reads the whole result into memory before returning; a query with no matching rows yields an
     * empty list, not null.
     */
    override suspend operator fun invoke(connection: SQLiteConnection): List<TagEntity> {
        val stmt: SQLiteStatement = connection.prepare(sql)
        try {
            // Bind each group id in order; SQLite parameter positions start at 1
            var _argIndex = 1
            // With ids [7, 9] this binds 7 at position 1 and 9 at position 2; an empty list binds
            // nothing, and SQLite treats any unbound placeholders as NULL.
            groupIds.forEach { _item: Long ->
                stmt.bindLong(_argIndex, _item)
                _argIndex++
            }
            // Column positions are looked up by name once, before stepping, so the SQL may select
            // columns in any order; getColumnIndexOrThrow throws if the result has no column of
            // that name, so a renamed column fails here rather than partway through the rows.
            val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(stmt, "tag_source")
            val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(stmt, "source_id")
            val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(stmt, "tag_id_at_source")
            val _columnIndexOfName: Int = getColumnIndexOrThrow(stmt, "name")
            val _columnIndexOfPreviousName: Int = getColumnIndexOrThrow(stmt, "previous_name")
            val _columnIndexOfTagType: Int = getColumnIndexOrThrow(stmt, "type")
            val _columnIndexOfComments: Int = getColumnIndexOrThrow(stmt, "comments")
            // The status column feeds TagEntity.status, which is decoded below through
            // fromStringToTagStatus.
            val _columnIndexOfLibraryRelationship: Int = getColumnIndexOrThrow(stmt, "status")
            val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(stmt, "link_group_id")
            val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(stmt, "parent_folder_id_at_source")
            val _columnIndexOfPlatformListKindAtSource: Int = getColumnIndexOrThrow(stmt, "platform_list_kind")
            val _columnIndexOfVisibilityAtSource: Int = getColumnIndexOrThrow(stmt, "visibility")
            val _columnIndexOfCanGetTracks: Int = getColumnIndexOrThrow(stmt, "can_get_tracks")
            val _columnIndexOfCanAddTracks: Int = getColumnIndexOrThrow(stmt, "can_add_tracks")
            val _columnIndexOfCanRemoveTracks: Int = getColumnIndexOrThrow(stmt, "can_remove_tracks")
            val _columnIndexOfHasOrder: Int = getColumnIndexOrThrow(stmt, "has_order")
            val _columnIndexOfCanReorder: Int = getColumnIndexOrThrow(stmt, "can_reorder")
            val _columnIndexOfAllowsDuplicateTracks: Int = getColumnIndexOrThrow(stmt, "allows_duplicate_tracks")
            val _columnIndexOfCanRenameAtSource: Int = getColumnIndexOrThrow(stmt, "can_rename_at_source")
            val _columnIndexOfCanDeleteAtSource: Int = getColumnIndexOrThrow(stmt, "can_delete_at_source")
            val _columnIndexOfCanPlaceInFolder: Int = getColumnIndexOrThrow(stmt, "can_place_in_folder")
            val _result: MutableList<TagEntity> = mutableListOf<TagEntity>()
            // Each step advances one row, and the loop ends when step returns false after the last
            // row.
            while (stmt.step()) {
                val _item: TagEntity
                val _tmpSource: SourceTypeEntity
                // tag_source is read with getText and no null check, so the column is treated as
                // non-null, and its text becomes a SourceTypeEntity through the DAO's converter.
                _tmpSource = dao.__converters.fromStringToSourceEnum(stmt.getText(_columnIndexOfTagSource))
                val _tmpSourceId: Long
                _tmpSourceId = stmt.getLong(_columnIndexOfSourceId)
                val _tmpTagIdAtSource: String
                // tag_id_at_source, name and type are likewise read as non-null text.
                _tmpTagIdAtSource = stmt.getText(_columnIndexOfTagIdAtSource)
                val _tmpName: String
                _tmpName = stmt.getText(_columnIndexOfName)
                // previous_name may be NULL; checking isNull first keeps the String? as null
                // instead of reading text from a NULL column.
                val _tmpPreviousName: String?
                if (stmt.isNull(_columnIndexOfPreviousName)) {
                    _tmpPreviousName = null
                } else {
                    _tmpPreviousName = stmt.getText(_columnIndexOfPreviousName)
                }
                val _tmpTagType: String
                _tmpTagType = stmt.getText(_columnIndexOfTagType)
                val _tmpComments: String?
                if (stmt.isNull(_columnIndexOfComments)) {
                    _tmpComments = null
                } else {
                    _tmpComments = stmt.getText(_columnIndexOfComments)
                }
                val _tmpLibraryRelationship: TagStatus
                // The status text becomes a TagStatus through the DAO converter, mirroring how the
                // source column is decoded above.
                _tmpLibraryRelationship = dao.__converters.fromStringToTagStatus(stmt.getText(_columnIndexOfLibraryRelationship))
                // link_group_id is nullable, so a tag with no group comes back with linkGroupId
                // null rather than 0.
                val _tmpLinkGroupId: Long?
                if (stmt.isNull(_columnIndexOfLinkGroupId)) {
                    _tmpLinkGroupId = null
                } else {
                    _tmpLinkGroupId = stmt.getLong(_columnIndexOfLinkGroupId)
                }
                val _tmpParentFolderIdAtSource: String?
                if (stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
                    _tmpParentFolderIdAtSource = null
                } else {
                    _tmpParentFolderIdAtSource = stmt.getText(_columnIndexOfParentFolderIdAtSource)
                }
                val _tmpPlatformListKindAtSource: String?
                if (stmt.isNull(_columnIndexOfPlatformListKindAtSource)) {
                    _tmpPlatformListKindAtSource = null
                } else {
                    _tmpPlatformListKindAtSource = stmt.getText(_columnIndexOfPlatformListKindAtSource)
                }
                val _tmpVisibilityAtSource: String?
                if (stmt.isNull(_columnIndexOfVisibilityAtSource)) {
                    _tmpVisibilityAtSource = null
                } else {
                    _tmpVisibilityAtSource = stmt.getText(_columnIndexOfVisibilityAtSource)
                }

                // Boolean flags are stored as nullable integers (0 = false, non-zero = true)
                val _tmpCanGetTracks: Boolean?
                val _tmpCanGetTracksInt: Int?
                if (stmt.isNull(_columnIndexOfCanGetTracks)) {
                    _tmpCanGetTracksInt = null
                } else {
                    // Each flag is read as a Long and narrowed to Int before the zero test.
                    _tmpCanGetTracksInt = stmt.getLong(_columnIndexOfCanGetTracks).toInt()
                }
                // The let turns the integer into a tri-state Boolean. A stored 1 gives true, 0
                // gives false and 2 gives true, while NULL skips let and stays null, so an unknown
                // capability stays distinct from false.
                _tmpCanGetTracks = _tmpCanGetTracksInt?.let { it != 0 }
                val _tmpCanAddTracks: Boolean?
                val _tmpCanAddTracksInt: Int?
                if (stmt.isNull(_columnIndexOfCanAddTracks)) {
                    _tmpCanAddTracksInt = null
                } else {
                    _tmpCanAddTracksInt = stmt.getLong(_columnIndexOfCanAddTracks).toInt()
                }
                // The same three-way mapping repeats for each remaining flag. A new flag column
                // needs its own index lookup above, this isNull, getLong and let block, and a
                // named argument in the TagEntity call.
                _tmpCanAddTracks = _tmpCanAddTracksInt?.let { it != 0 }
                val _tmpCanRemoveTracks: Boolean?
                val _tmpCanRemoveTracksInt: Int?
                if (stmt.isNull(_columnIndexOfCanRemoveTracks)) {
                    _tmpCanRemoveTracksInt = null
                } else {
                    _tmpCanRemoveTracksInt = stmt.getLong(_columnIndexOfCanRemoveTracks).toInt()
                }
                _tmpCanRemoveTracks = _tmpCanRemoveTracksInt?.let { it != 0 }
                val _tmpHasOrder: Boolean?
                val _tmpHasOrderInt: Int?
                if (stmt.isNull(_columnIndexOfHasOrder)) {
                    _tmpHasOrderInt = null
                } else {
                    _tmpHasOrderInt = stmt.getLong(_columnIndexOfHasOrder).toInt()
                }
                _tmpHasOrder = _tmpHasOrderInt?.let { it != 0 }
                val _tmpCanReorder: Boolean?
                val _tmpCanReorderInt: Int?
                if (stmt.isNull(_columnIndexOfCanReorder)) {
                    _tmpCanReorderInt = null
                } else {
                    _tmpCanReorderInt = stmt.getLong(_columnIndexOfCanReorder).toInt()
                }
                _tmpCanReorder = _tmpCanReorderInt?.let { it != 0 }
                val _tmpAllowsDuplicateTracks: Boolean?
                val _tmpAllowsDuplicateTracksInt: Int?
                if (stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) {
                    _tmpAllowsDuplicateTracksInt = null
                } else {
                    _tmpAllowsDuplicateTracksInt = stmt.getLong(_columnIndexOfAllowsDuplicateTracks).toInt()
                }
                _tmpAllowsDuplicateTracks = _tmpAllowsDuplicateTracksInt?.let { it != 0 }
                val _tmpCanRenameAtSource: Boolean?
                val _tmpCanRenameAtSourceInt: Int?
                if (stmt.isNull(_columnIndexOfCanRenameAtSource)) {
                    _tmpCanRenameAtSourceInt = null
                } else {
                    _tmpCanRenameAtSourceInt = stmt.getLong(_columnIndexOfCanRenameAtSource).toInt()
                }
                _tmpCanRenameAtSource = _tmpCanRenameAtSourceInt?.let { it != 0 }
                val _tmpCanDeleteAtSource: Boolean?
                val _tmpCanDeleteAtSourceInt: Int?
                if (stmt.isNull(_columnIndexOfCanDeleteAtSource)) {
                    _tmpCanDeleteAtSourceInt = null
                } else {
                    _tmpCanDeleteAtSourceInt = stmt.getLong(_columnIndexOfCanDeleteAtSource).toInt()
                }
                _tmpCanDeleteAtSource = _tmpCanDeleteAtSourceInt?.let { it != 0 }
                val _tmpCanPlaceInFolder: Boolean?
                val _tmpCanPlaceInFolderInt: Int?
                if (stmt.isNull(_columnIndexOfCanPlaceInFolder)) {
                    _tmpCanPlaceInFolderInt = null
                } else {
                    _tmpCanPlaceInFolderInt = stmt.getLong(_columnIndexOfCanPlaceInFolder).toInt()
                }
                _tmpCanPlaceInFolder = _tmpCanPlaceInFolderInt?.let { it != 0 }
                // Named arguments tie each decoded value to its TagEntity property, so column
                // order in the SQL and property order in the class need not match.
                _item = TagEntity(
                    tagSource = _tmpSource,
                    sourceId = _tmpSourceId,
                    tagIdAtSource = _tmpTagIdAtSource,
                    name = _tmpName,
                    previousName = _tmpPreviousName,
                    type = _tmpTagType,
                    comments = _tmpComments,
                    status = _tmpLibraryRelationship,
                    linkGroupId = _tmpLinkGroupId,
                    parentFolderIdAtSource = _tmpParentFolderIdAtSource,
                    platformListKind = _tmpPlatformListKindAtSource,
                    visibility = _tmpVisibilityAtSource,
                    canGetTracks = _tmpCanGetTracks,
                    canAddTracks = _tmpCanAddTracks,
                    canRemoveTracks = _tmpCanRemoveTracks,
                    hasOrder = _tmpHasOrder,
                    canReorder = _tmpCanReorder,
                    allowsDuplicateTracks = _tmpAllowsDuplicateTracks,
                    canRenameAtSource = _tmpCanRenameAtSource,
                    canDeleteAtSource = _tmpCanDeleteAtSource,
                    canPlaceInFolder = _tmpCanPlaceInFolder
                )
                // Rows are appended in the order the query returns them, with no sorting or
                // de-duplication here, so a tag that appears in several rows appears several
                // times.
                _result.add(_item)
            }
            return _result
        } finally {
            // Closing in finally releases the prepared statement whether mapping succeeds or a
            // converter or column lookup throws.
            stmt.close()
        }
    }
}
