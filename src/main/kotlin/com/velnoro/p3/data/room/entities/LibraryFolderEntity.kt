/*
 * Room row for a folder as it is known at one source instance, keyed by source type, source id and
 * the folder's own id at that source. The parent folder is referenced by its source-side id string
 * rather than by a Room key, and position and kind are stored as given.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import kotlin.time.Instant

/**
 * Deleting a source_instances row cascades to every folder whose source_id matches it. source_type
 * is part of the primary key but not of the foreign key, so Room does not check it against the
 * parent row.
 */
@Entity(
    tableName = "library_folders",
    primaryKeys = ["source_type", "source_id", "folder_id_at_source"],
    foreignKeys = [
        ForeignKey(
            entity = SourceInstanceEntity::class,
            parentColumns = ["id"],
            childColumns = ["source_id"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
)
data class LibraryFolderEntity(
    @ColumnInfo(name = "source_type") val sourceType: SourceTypeEntity,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "folder_id_at_source") val folderIdAtSource: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "parent_folder_id_at_source") val parentFolderIdAtSource: String?,
    @ColumnInfo(name = "position") val position: Int,
    @ColumnInfo(name = "kind") val kind: String,
    @ColumnInfo(name = "status") val status: String,
    @ColumnInfo(name = "created_at") val createdAt: Instant,
    @ColumnInfo(name = "updated_at") val updatedAt: Instant,
)
