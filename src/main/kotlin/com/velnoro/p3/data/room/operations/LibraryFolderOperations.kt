/*
 * Stores and reads a source's library folders through LibraryFolderDao, converting between the
 * domain LibraryFolder and LibraryFolderEntity. replaceLibraryFolders treats the given list as the
 * whole current set for a source: it upserts those folders, marks the source's other stored
 * folders inactive, then notifies SourceChangeNotifier. Reads turn rows back into domain objects
 * carrying the caller's Source. The tag-id lookups choose the legacy or current DAO query from
 * readMode's value at call time.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.migration.alwaysCurrentReadMode
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.Source
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import com.velnoro.djlibrary.domain.core.LibraryFolderKind
import com.velnoro.djlibrary.domain.core.LibraryFolderStatus
import com.velnoro.p3.data.room.entities.LibraryFolderEntity

@OptIn(ExperimentalTime::class)
class LibraryFolderOperations internal constructor(
    private val libraryFolderDao: LibraryFolderDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val readMode: StateFlow<ReadMode> = alwaysCurrentReadMode(),
) {
    /**
     * Behaves exactly like replaceLibraryFolders, so a partial list still deactivates stored
     * folders that are left out of it.
     */
    suspend fun upsertLibraryFolders(source: Source, folders: List<LibraryFolder>) =
        replaceLibraryFolders(source, folders)

    suspend fun replaceLibraryFolders(source: Source, folders: List<LibraryFolder>) {
        val sourceEntity = source.type.toEntity()
        val sourceId = source.id
        val now = Clock.System.now()
        // For example, a folder first stored at T1 and synced again at T2 keeps createdAt T1 and
        // gets updatedAt T2, while a folder seen for the first time gets T2 for both.
        val existingFoldersById = libraryFolderDao.getForSource(sourceEntity, sourceId)
            .associateBy { it.folderIdAtSource }
        // Existing folders keep their original creation time
        val entities = folders.map { folder ->
            folder.toEntity(
                createdAt = existingFoldersById[folder.idAtSource]?.createdAt ?: now,
                updatedAt = now,
            )
        }
        if (entities.isNotEmpty()) {
            libraryFolderDao.upsertAll(entities)
        }
        // An empty input means the source now has no folders, so every row for it is marked
        // inactive by a separate call instead of passing an empty keep list; rows are marked, not
        // deleted.
        if (folders.isNotEmpty()) {
            libraryFolderDao.markInactiveExcept(
                sourceType = sourceEntity,
                sourceId = sourceId,
                keepIds = folders.map { it.idAtSource },
                now = now,
            )
        } else {
            libraryFolderDao.markAllInactiveForSource(sourceEntity, sourceId, now)
        }
        // Runs only after the upsert and deactivation calls have returned, so observers are told
        // once per replace.
        sourceChangeNotifier.notifyChange(source.id)
    }

    /**
     * Each DAO emission is mapped to a fresh list, and every item gets the passed Source rather
     * than one rebuilt from the row.
     */
    fun observeLibraryFolders(source: Source): Flow<List<LibraryFolder>> =
        libraryFolderDao.observeForSource(source.type.toEntity(), source.id)
            .map { folders -> folders.map { it.toDomain(source) } }

    suspend fun getLibraryFolders(source: Source): List<LibraryFolder> =
        libraryFolderDao.getForSource(source.type.toEntity(), source.id)
            .map { folder -> folder.toDomain(source) }

    /**
     * readMode is read once per call, so switching the StateFlow affects only later calls; Current
     * mode uses the ordered query.
     */
    suspend fun getPlaylistTagIdsUnderFolder(source: Source, folderIdAtSource: String): List<String> =
        when (readMode.value) {
            ReadMode.Legacy -> libraryFolderDao.getLegacyPlaylistTagIdsUnderFolder(
                source.type.toEntity(), source.id, folderIdAtSource,
            )
            ReadMode.Current -> libraryFolderDao.getOrderedTagIdsUnderFolder(
                source.type.toEntity(), source.id, folderIdAtSource,
            )
        }

    /**
     * Same mode switch, but Current mode uses the unordered query.
     */
    suspend fun getTagIdsUnderFolder(source: Source, folderIdAtSource: String): List<String> =
        when (readMode.value) {
            ReadMode.Legacy -> libraryFolderDao.getLegacyTagIdsUnderFolder(
                source.type.toEntity(), source.id, folderIdAtSource,
            )
            ReadMode.Current -> libraryFolderDao.getUnorderedTagIdsUnderFolder(
                source.type.toEntity(), source.id, folderIdAtSource,
            )
        }
}

internal fun LibraryFolder.toEntity(createdAt: Instant, updatedAt: Instant) = LibraryFolderEntity(
    sourceType = source.type.toEntity(),
    sourceId = source.id,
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
 * valueOf throws IllegalArgumentException if a stored kind or status string is not the name of a
 * current enum constant.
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
