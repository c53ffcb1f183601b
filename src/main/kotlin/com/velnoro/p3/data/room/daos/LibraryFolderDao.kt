/*
 * Room DAO over library_folders, which never removes a folder on sync but flips its status between
 * 'Active' and 'Inactive'. The read queries return only Active rows for one source type and source
 * id, so deactivated folders drop out of them. Writes replace rows wholesale, deactivate either
 * all rows or those missing from a keep-list, or hard-delete a source's rows. Recursive queries
 * walk active folder subtrees and return tag ids from the tags table. Paging, counting and rowid
 * lookups serve collection backup across every source.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

@Dao
@Suppress("TooManyFunctions")
interface LibraryFolderDao {

    @Query("""
        SELECT * FROM library_folders
        WHERE source_type = :sourceType AND source_id = :sourceId
          AND status = 'Active'
        ORDER BY position ASC, name COLLATE NOCASE ASC
        """)
    /**
     * Room re-emits this Flow whenever library_folders changes. Ties on position sort
     * case-insensitively, so "Alpha" precedes "beta" at the same position.
     */
    fun observeForSource(
        sourceType: SourceTypeEntity,
        sourceId: Long,
    ): Flow<List<LibraryFolderEntity>>

    @Query("""
        SELECT * FROM library_folders
        WHERE source_type = :sourceType AND source_id = :sourceId
          AND status = 'Active'
        ORDER BY position ASC, name COLLATE NOCASE ASC
        """)
    /**
     * One-shot read with the same filter and ordering as observeForSource.
     */
    suspend fun getForSource(sourceType: SourceTypeEntity, sourceId: Long): List<LibraryFolderEntity>

    /**
     * REPLACE drops a conflicting row and inserts the new one whole, so status and updated_at come
     * from the passed entity, not the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(folders: List<LibraryFolderEntity>)

    @Query("""
        UPDATE library_folders SET status = 'Inactive', updated_at = :now
        WHERE source_type = :sourceType AND source_id = :sourceId
          AND folder_id_at_source NOT IN (:keepIds)
          AND status = 'Active'
        """)
    /**
     * Only Active rows are touched, so the returned count and the updated_at bump skip folders
     * that are already inactive. With an empty keepIds, Room emits NOT IN (), which SQLite treats
     * as true, so every active folder for the source is deactivated.
     */
    suspend fun markInactiveExcept(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        keepIds: List<String>,
        now: Instant,
    ): Int

    @Query("""
        UPDATE library_folders SET status = 'Inactive', updated_at = :now
        WHERE source_type = :sourceType AND source_id = :sourceId
          AND status = 'Active'
        """)
    /**
     * Returns the number of folders switched from Active to Inactive.
     */
    suspend fun markAllInactiveForSource(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        now: Instant,
    ): Int

    /**
     * Hard delete, unlike the mark methods, and it removes Inactive rows as well.
     */
    @Query("DELETE FROM library_folders WHERE source_type = :sourceType AND source_id = :sourceId")
    suspend fun deleteAllForSource(sourceType: SourceTypeEntity, sourceId: Long)

    /** IDs of all ordered tags whose parent folder is in the subtree rooted at [folderIdAtSource]. */
    @Query("""
        WITH RECURSIVE descendants(folder_id) AS (
            SELECT folder_id_at_source FROM library_folders
            WHERE source_type = :sourceType AND source_id = :sourceId
              AND folder_id_at_source = :folderIdAtSource
              AND status = 'Active'
            UNION ALL
            SELECT lf.folder_id_at_source FROM library_folders lf
            JOIN descendants d ON lf.parent_folder_id_at_source = d.folder_id
            WHERE lf.source_type = :sourceType AND lf.source_id = :sourceId
              AND lf.status = 'Active'
        )
        SELECT t.tag_id_at_source FROM tags t
        WHERE t.tag_source = :sourceType AND t.source_id = :sourceId
          AND t.has_order = 1
          AND t.parent_folder_id_at_source IN (SELECT folder_id FROM descendants)
        """)
    /**
     * The root itself must be Active, or the result is empty. The walk stops at inactive folders:
     * with active A > inactive B > active C, only tags parented in A are returned. Tag rows are
     * not filtered by status.
     */
    suspend fun getOrderedTagIdsUnderFolder(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        folderIdAtSource: String,
    ): List<String>

    @Query("""
        WITH RECURSIVE descendants(folder_id) AS (
            SELECT folder_id_at_source FROM library_folders
            WHERE source_type = :sourceType AND source_id = :sourceId
              AND folder_id_at_source = :folderIdAtSource
              AND status = 'Active'
            UNION ALL
            SELECT lf.folder_id_at_source FROM library_folders lf
            JOIN descendants d ON lf.parent_folder_id_at_source = d.folder_id
            WHERE lf.source_type = :sourceType AND lf.source_id = :sourceId
              AND lf.status = 'Active'
        )
        SELECT t.tag_id_at_source FROM tags t
        WHERE t.tag_source = :sourceType AND t.source_id = :sourceId
          AND t.has_order = 0
          AND t.parent_folder_id_at_source IN (SELECT folder_id FROM descendants)
        """)
    /**
     * A tag whose has_order is NULL fails both = 1 and = 0, so it appears in neither this list nor
     * the ordered one.
     */
    suspend fun getUnorderedTagIdsUnderFolder(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        folderIdAtSource: String,
    ): List<String>

    /** Resolves a folder by its id_at_source key. */
    @Query("""
        SELECT * FROM library_folders
        WHERE source_type = :sourceType AND source_id = :sourceId AND folder_id_at_source = :folderIdAtSource
        LIMIT 1
        """)
    /**
     * There is no status filter, so this also resolves Inactive folders; it returns null when no
     * row matches.
     */
    suspend fun getByIdAtSource(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        folderIdAtSource: String,
    ): LibraryFolderEntity?

    /** Pages library_folders by identity, for collection backup. */
    @Query("""
        SELECT * FROM library_folders
        ORDER BY source_type ASC, source_id ASC, folder_id_at_source ASC
        LIMIT :limit OFFSET :offset
        """)
    /**
     * The full identity ordering keeps pages stable between calls; limit 100 with offset 200
     * yields rows 201–300. Rows written between calls can shift page boundaries.
     */
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<LibraryFolderEntity>

    @Query("SELECT COUNT(*) FROM library_folders")
    suspend fun countAll(): Long

    @Query("SELECT * FROM library_folders WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<LibraryFolderEntity>

    /**
     * Returns IDs of tags with `type = 'Tag'` whose parent folder falls in the
     * recursive subtree rooted at [folderIdAtSource].
     */
    @Query("""
        WITH RECURSIVE descendants(folder_id) AS (
            SELECT folder_id_at_source FROM library_folders
            WHERE source_type = :sourceType AND source_id = :sourceId
              AND folder_id_at_source = :folderIdAtSource
              AND status = 'Active'
            UNION ALL
            SELECT lf.folder_id_at_source FROM library_folders lf
            JOIN descendants d ON lf.parent_folder_id_at_source = d.folder_id
            WHERE lf.source_type = :sourceType AND lf.source_id = :sourceId
              AND lf.status = 'Active'
        )
        SELECT t.tag_id_at_source FROM tags t
        WHERE t.tag_source = :sourceType AND t.source_id = :sourceId
          AND t.type = 'Tag'
          AND t.parent_folder_id_at_source IN (SELECT folder_id FROM descendants)
        """)
    /**
     * Filters on type rather than has_order, so its result can overlap with the ordered and
     * unordered lists above.
     */
    suspend fun getLegacyTagIdsUnderFolder(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        folderIdAtSource: String,
    ): List<String>

    /** Same as above but for the `'Playlist'` type. */
    @Query("""
        WITH RECURSIVE descendants(folder_id) AS (
            SELECT folder_id_at_source FROM library_folders
            WHERE source_type = :sourceType AND source_id = :sourceId
              AND folder_id_at_source = :folderIdAtSource
              AND status = 'Active'
            UNION ALL
            SELECT lf.folder_id_at_source FROM library_folders lf
            JOIN descendants d ON lf.parent_folder_id_at_source = d.folder_id
            WHERE lf.source_type = :sourceType AND lf.source_id = :sourceId
              AND lf.status = 'Active'
        )
        SELECT t.tag_id_at_source FROM tags t
        WHERE t.tag_source = :sourceType AND t.source_id = :sourceId
          AND t.type = 'Playlist'
          AND t.parent_folder_id_at_source IN (SELECT folder_id FROM descendants)
        """)
    suspend fun getLegacyPlaylistTagIdsUnderFolder(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        folderIdAtSource: String,
    ): List<String>

}
