package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.RawQuery
import androidx.room3.RoomRawQuery
import androidx.room3.Update
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.djlibrary.domain.core.TagQueryStats
import kotlinx.coroutines.flow.Flow

/**
 * Tags are keyed by the three columns tag_source, source_id and tag_id_at_source, which together
 * form the primary key. Every single-tag query here filters on all three.
 */
@Dao
interface TagDao {

    // --- Basic CRUD ---

    @Query("SELECT * FROM tags WHERE tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource")
    suspend fun getTag(source: SourceTypeEntity, sourceId: Long, idAtSource: String): TagEntity?

    @Query("SELECT * FROM tags WHERE tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource")
    fun observeTag(source: SourceTypeEntity, sourceId: Long, idAtSource: String): kotlinx.coroutines.flow.Flow<TagEntity?>

    /**
     * IGNORE keeps the stored row when the key already exists, and the caller gets no signal of
     * this. Use updateTag to change an existing row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTag(tag: TagEntity)

    /**
     * Conflicts are skipped row by row, so new keys in the list are still inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllTags(tags: List<TagEntity>)

    /**
     * Matches by primary key. Returns the number of rows updated, or 0 when the tag isn't stored.
     */
    @androidx.room3.Update
    suspend fun updateTag(tag: TagEntity): Int

    // --- Track/Tag relationship ---

    @Query("""
        SELECT DISTINCT t.* FROM tags t
        INNER JOIN source_track_tags stt
            ON t.tag_source = stt.tag_source
            AND t.source_id = stt.source_id
            AND t.tag_id_at_source = stt.tag_id_at_source
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE st.parent_track_id IN (:trackIds)
        AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    /**
     * DISTINCT is needed because a tag linked to several source tracks of the listed parents would
     * otherwise appear once per link.
     */
    suspend fun getTagsForTrackIds(trackIds: List<Long>): List<TagEntity>

    @Query("SELECT * FROM tags")
    suspend fun getAllTags(): List<TagEntity>

    /**
     * Collection backup export: paged in a stable full-primary-key order. Excludes import-anchor
     * rows, both those marked by platform list kind and legacy file-import rows.
     */
    @Query(
        """
        SELECT * FROM tags
        WHERE platform_list_kind <> 'internal.file_import_anchor'
           OR (
               platform_list_kind IS NULL
               AND type <> 'Incognito'
               AND NOT (
                   tag_id_at_source LIKE 'file-import:%'
                   AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
               )
           )
        ORDER BY tag_source ASC, source_id ASC, tag_id_at_source ASC
        LIMIT :limit OFFSET :offset
    """
    )
    /**
     * Ordering by the full key gives OFFSET paging a deterministic order. A NULL
     * platform_list_kind makes the `<>` test NULL, so those rows fall to the second branch. Rows
     * with any other non-null kind are always kept, whatever their type or id.
     */
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<TagEntity>

    /**
     * Collection backup export: loads the given rowids, with the same exclusion filter as
     * [getPagedForCollectionBackup].
     */
    @Query(
        "SELECT * FROM tags WHERE (platform_list_kind <> 'internal.file_import_anchor' OR ( platform_list_kind IS NULL AND type <> 'Incognito' AND NOT ( tag_id_at_source LIKE 'file-import:%' AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile') ) )) AND rowid IN (:rowIds)"
    )
    /**
     * The outer parentheses group the OR before AND rowid. Without them the rowid filter would
     * bind only to the second branch.
     */
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TagEntity>

    /**
     * No anchor or Incognito filter, so every row for the instance is returned.
     */
    @Query("SELECT * FROM tags WHERE tag_source = :source AND source_id = :sourceId")
    suspend fun getAllTagsForSourceAndInstance(source: SourceTypeEntity, sourceId: Long): List<TagEntity>

    /**
     * The LEFT JOIN keeps tags with no usage row. Their NULL last_used_at sorts last under DESC in
     * SQLite, and name breaks ties case-insensitively.
     */
    @Query("""
        SELECT t.*
        FROM tags t
        LEFT JOIN tag_usage_stats tus
            ON t.tag_source = tus.tag_source 
            AND t.source_id = tus.source_id
            AND t.tag_id_at_source = tus.tag_id_at_source
        ORDER BY tus.last_used_at DESC, t.name COLLATE NOCASE ASC
    """)
    suspend fun getRankedTags(): List<TagEntity>

    // --- Dynamic query support ---

    @RawQuery
    suspend fun getTagsRaw(query: RoomRawQuery): List<TagEntity>

    @RawQuery
    suspend fun getTagStatsRaw(query: RoomRawQuery): TagQueryStats

    // --- Visibility/counting ---

    @Query("SELECT COUNT(*) FROM tags WHERE tag_source = :source AND source_id = :sourceId AND visibility = 'User'")
    suspend fun countUserVisibleTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Int

    /**
     * Counts by type rather than by the visibility column. A NULL type is also excluded, since
     * NULL <> 'Incognito' is not true.
     */
    @Query("SELECT COUNT(*) FROM tags WHERE tag_source = :source AND source_id = :sourceId AND type <> 'Incognito'")
    suspend fun countLegacyVisibleTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Int

    /**
     * EXISTS stops at the first match instead of counting every row.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM tags WHERE tag_source = :source AND source_id = :sourceId AND visibility = 'User')")
    suspend fun hasUserVisibleTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM tags WHERE tag_source = :source AND source_id = :sourceId AND type <> 'Incognito')")
    suspend fun hasLegacyVisibleTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Boolean

    /**
     * Paged navigation list sorted by name: excludes import-anchor rows marked by platform list
     * kind and legacy file-import rows. [countTopLevelTags], [countSyncableTags] and
     * [countTagsBySourceAndInstance] use the same filter.
     */
    @Query(
        """
        SELECT * FROM tags
        WHERE platform_list_kind <> 'internal.file_import_anchor'
           OR (
               platform_list_kind IS NULL
               AND type <> 'Incognito'
               AND NOT (
                   tag_id_at_source LIKE 'file-import:%'
                   AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
               )
           )
        ORDER BY name COLLATE NOCASE ASC
        LIMIT :limit OFFSET :offset
    """
    )
    suspend fun getPagedTags(limit: Int, offset: Int): List<TagEntity>

    /** Total count with the same exclusion as [getPagedTags]. */
    @Query(
        """
        SELECT COUNT(*) FROM tags
        WHERE platform_list_kind <> 'internal.file_import_anchor'
           OR (
               platform_list_kind IS NULL
               AND type <> 'Incognito'
               AND NOT (
                   tag_id_at_source LIKE 'file-import:%'
                   AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
               )
           )
    """
    )
    /**
     * Must keep the same WHERE clause as getPagedTags, or page counts will disagree with the
     * pages.
     */
    suspend fun countTopLevelTags(): Int

    @Query(
        """
        SELECT COUNT(*) FROM tags
        WHERE platform_list_kind <> 'internal.file_import_anchor'
           OR (
               platform_list_kind IS NULL
               AND type <> 'Incognito'
               AND NOT (
                   tag_id_at_source LIKE 'file-import:%'
                   AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
               )
           )
    """
    )
    suspend fun countSyncableTags(): Long

    /**
     * The parentheses around the OR make the source and instance restriction apply to both
     * branches.
     */
    @Query(
        """
        SELECT COUNT(*) FROM tags
        WHERE tag_source = :source
          AND source_id = :sourceId
          AND (
              platform_list_kind <> 'internal.file_import_anchor'
              OR (
                  platform_list_kind IS NULL
                  AND type <> 'Incognito'
                  AND NOT (
                      tag_id_at_source LIKE 'file-import:%'
                      AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
                  )
              )
          )
    """
    )
    suspend fun countTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Int

    // --- Link-group queries ---

    /** Number of tags currently in [groupId]. */
    @Query("SELECT COUNT(*) FROM tags WHERE link_group_id = :groupId")
    suspend fun countTagsInGroup(groupId: Long): Int

    /** All tags currently in [groupId]. */
    @Query("SELECT * FROM tags WHERE link_group_id = :groupId")
    suspend fun getTagsInGroup(groupId: Long): List<TagEntity>

    /** Every member of every group in [groupIds], read in one query. */
    @Query("SELECT * FROM tags WHERE link_group_id IN (:groupIds)")
    suspend fun getTagsInGroups(groupIds: List<Long>): List<TagEntity>

    /**
     * Updates a single tag's own link_group_id, leaving its other columns untouched. Returns
     * rows affected (0 if the tag isn't present locally).
     */
    @Query(
        "UPDATE tags SET link_group_id = :groupId " +
        "WHERE tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource"
    )
    /**
     * Passing null for groupId removes the tag from its group.
     */
    suspend fun setLinkGroupId(
        source: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
        groupId: Long?,
    ): Int

    /**
     * Updates a tag's parent folder id. Rows that already hold the value are not written.
     */
    @Query(
        """
        UPDATE tags SET parent_folder_id_at_source = :parentFolderIdAtSource
        WHERE tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource
          AND parent_folder_id_at_source IS NOT :parentFolderIdAtSource
        """
    )
    /**
     * IS NOT is null-safe: null against null counts as equal and is skipped, whereas `<>` would
     * never match a NULL. Returns 0 both when the tag is missing and when the value is unchanged.
     */
    suspend fun updateParentFolderId(
        source: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
        parentFolderIdAtSource: String?,
    ): Int

    /** Updates a tag's has_order flag. Rows that already hold the value are not written. */
    @Query(
        """
        UPDATE tags SET has_order = :hasOrder
        WHERE tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource
          AND has_order IS NOT :hasOrder
        """
    )
    suspend fun updateHasOrder(
        source: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
        hasOrder: Boolean,
    ): Int

    /** The group a given tag currently belongs to, if any. */
    @Query(
        "SELECT link_group_id FROM tags " +
        "WHERE tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource"
    )
    /**
     * Returns null both when the tag isn't stored and when it is in no group.
     */
    suspend fun getLinkGroupId(
        source: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
    ): Long?

    /**
     * Batched link-group lookup across a set of tag keys.
     *
     * Tag keys are encoded as `tag_source:source_id:tag_id_at_source`, since SQLite has no
     * composite `IN`.
     */
    @Query(
        """
        SELECT
            tag_source AS tagSource,
            source_id AS sourceId,
            tag_id_at_source AS tagIdAtSource,
            link_group_id AS linkGroupId
        FROM tags
        WHERE (tag_source || ':' || source_id || ':' || tag_id_at_source) IN (:tagKeys)
        """
    )
    /**
     * Each key must use the stored text of tag_source. For example, 'USB', 7 and 'abc' encode as
     * 'USB:7:abc'. The concatenation is computed for every row, so this filter scans the table.
     */
    suspend fun getLinkGroupsForTagKeys(tagKeys: List<String>): List<TagLinkGroupLookupRow>

    /** Reactive feed of the other tags in [groupId], excluding the given tag itself. */
    @Query(
        "SELECT * FROM tags WHERE link_group_id = :groupId " +
        "AND NOT (tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource)"
    )
    /**
     * Room re-emits whenever the tags table changes, not only when group members change.
     */
    fun observeSiblings(
        groupId: Long,
        source: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
    ): Flow<List<TagEntity>>

    /**
     * Returns rows deleted, which is 0 when the tag isn't stored.
     */
    @Query("DELETE FROM tags WHERE tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource")
    suspend fun deleteTag(
        source: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
    ): Int

    /** Reactive read of a tag's current link group; emits null when it is in no group. */
    @Query(
        "SELECT link_group_id FROM tags " +
        "WHERE tag_source = :source AND source_id = :sourceId AND tag_id_at_source = :idAtSource"
    )
    /**
     * Emits null both when the tag is absent and when it has no group.
     */
    fun observeLinkGroupId(
        source: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
    ): Flow<Long?>
}
