/*
 * Room entity for the "tags" table, holding one tag or playlist as seen at a source platform,
 * keyed by source type, source instance id and the tag's id at that source. The source_id foreign
 * key ties each row to a source instance. The optional link_group_id foreign key follows a link
 * group's id when that id changes. The usage-stats table points at the same three-column key, so
 * deleting a tag row drops its stats row and key changes carry over to it.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey

/**
 * A tag/playlist at a source platform.
 *
 * Primary key is (tag_source, source_id, tag_id_at_source). Rows are deleted
 * together with their source instance; deleting a link group clears
 * link_group_id.
 *
 * Routing fields (platform_list_kind, visibility, can_*, etc.) are all nullable.
 */
@Entity(
    tableName = "tags",
    primaryKeys = ["tag_source", "source_id", "tag_id_at_source"],
    foreignKeys = [
        ForeignKey(
            entity = SourceInstanceEntity::class,
            parentColumns = ["id"],
            childColumns = ["source_id"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = LinkGroupEntity::class,
            parentColumns = ["id"],
            childColumns = ["link_group_id"],
            onDelete = ForeignKey.SET_NULL,
            onUpdate = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * Every nullable column except comments defaults to null, so a new row needs only the key, name,
 * type, comments and status; comments must be passed explicitly, even when null. Each capability
 * flag is Boolean?, so the column holds true, false or no value, and a null is stored apart from
 * false.
 */
data class TagEntity(
    @ColumnInfo(name = "tag_source") val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "previous_name") val previousName: String? = null,
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "comments") val comments: String?,
    @ColumnInfo(name = "status") val status: TagStatus,
    @ColumnInfo(name = "link_group_id") val linkGroupId: Long? = null,
    @ColumnInfo(name = "parent_folder_id_at_source") val parentFolderIdAtSource: String? = null,

    // Routing fields
    @ColumnInfo(name = "platform_list_kind") val platformListKind: String? = null,
    @ColumnInfo(name = "visibility") val visibility: String? = null,
    @ColumnInfo(name = "can_get_tracks") val canGetTracks: Boolean? = null,
    @ColumnInfo(name = "can_add_tracks") val canAddTracks: Boolean? = null,
    @ColumnInfo(name = "can_remove_tracks") val canRemoveTracks: Boolean? = null,
    @ColumnInfo(name = "has_order") val hasOrder: Boolean? = null,
    @ColumnInfo(name = "can_reorder") val canReorder: Boolean? = null,
    @ColumnInfo(name = "allows_duplicate_tracks") val allowsDuplicateTracks: Boolean? = null,
    @ColumnInfo(name = "can_rename_at_source") val canRenameAtSource: Boolean? = null,
    @ColumnInfo(name = "can_delete_at_source") val canDeleteAtSource: Boolean? = null,
    @ColumnInfo(name = "can_place_in_folder") val canPlaceInFolder: Boolean? = null,
)
