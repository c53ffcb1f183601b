package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.LibraryFolderKind
import com.velnoro.djlibrary.domain.core.LibraryFolderStatus
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.mappers.toEntity
import kotlin.time.Instant

/**
 * Kind and status are stored by enum constant name, so renaming a constant changes what gets
 * written.
 */
internal fun LibraryFolder.toEntity(createdAt: Instant, updatedAt: Instant) = LibraryFolderEntity(
    sourceType = source.type.toEntity(),
    relationshipSourceId = source.id,
    folderIdAtSource = idAtSource,
    name = name,
    parentFolderIdAtSource = parentFolderIdAtSource,
    position = position,
    kind = kind.name,
    status = status.name,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

/**
 * valueOf throws IllegalArgumentException when a stored kind or status name no longer matches a
 * constant.
 */
internal fun LibraryFolderEntity.toDomain(source: Source) = LibraryFolder(
    source = source,
    idAtSource = folderIdAtSource,
    name = name,
    parentFolderIdAtSource = parentFolderIdAtSource,
    position = position,
    kind = LibraryFolderKind.valueOf(kind),
    status = LibraryFolderStatus.valueOf(status),
)
