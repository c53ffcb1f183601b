/*
 * Stores and queries the rows that place a source track at a numbered position in a remote
 * playlist, keyed by tag_source, source_id and tag_id_at_source. Each row carries a status: most
 * reads and counts keep only ACTIVE, PENDING_ADDITION and SYNCED_UNAVAILABLE rows, while
 * PENDING_REMOVAL rows stay stored but hidden until they are deleted or restored. Status changes
 * come in steps: rows are marked PENDING_REMOVAL, their remote ids are read, and then they are
 * deleted by source, by playlist or by parent track; PENDING_ADDITION rows are promoted to ACTIVE
 * or dropped. Joins with source_tracks, source_track_tags and tags add parent-track, membership
 * and link-group views, some of them as live Flows.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.RawQuery
import androidx.room3.RoomRawQuery
import androidx.room3.Transaction

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation of this interface; every SQL string is checked against the
 * schema when the code is built.
 */
@Dao
interface SourceTrackPlaylistPositionDao {
    /**
     * With REPLACE, a row that hits a unique constraint of an existing row deletes that row and
     * inserts this one, so all of its columns take the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: SourceTrackPlaylistPositionEntity)

    /**
     * Each element follows the same REPLACE rule as insert. Room runs the whole list in one
     * transaction, so a failure part-way inserts none of them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<SourceTrackPlaylistPositionEntity>)

    /**
     * With IGNORE, a row that would break a unique constraint is skipped without an error and the
     * stored row stays unchanged; upsertRemotePosition relies on this.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(entity: SourceTrackPlaylistPositionEntity)

    /**
     * Inserts the position row if it does not exist yet (insertIgnore), then
     * refreshes addedAt, playlistItemIdAtSource and status on the row with the
     * given sourceTrackId, tagSource, sourceId, tagIdAtSource and position.
     */
    @Transaction
    suspend fun upsertRemotePosition(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        position: Int,
        addedAt: Instant?,
        playlistItemIdAtSource: String?,
        status: CrossRefStatus,
    ) {
        // This first step only guarantees that a row exists. If a conflicting row is already
        // stored, it is kept as is, with its old addedAt, item id and status.
        insertIgnore(SourceTrackPlaylistPositionEntity(
            sourceTrackId = sourceTrackId,
            tagSource = tagSource,
            sourceId = sourceId,
            tagIdAtSource = tagIdAtSource,
            position = position,
            addedAt = addedAt,
            playlistItemIdAtSource = playlistItemIdAtSource,
            status = status,
        ))
        // This second step runs in the same transaction, so readers never see the row between the
        // two steps. It overwrites the three mutable columns on whatever row matches the five key
        // values, so an old row takes the new values and a row just inserted is rewritten with the
        // same values.
        updateRemotePosition(
            sourceTrackId = sourceTrackId,
            tagSource = tagSource,
            sourceId = sourceId,
            tagIdAtSource = tagIdAtSource,
            position = position,
            addedAt = addedAt,
            playlistItemIdAtSource = playlistItemIdAtSource,
            status = status,
        )
    }

    /**
     * The match includes position, so a track that appears several times in one playlist has each
     * occurrence updated separately. If no row matches, nothing changes and no error is raised.
     */
    @Query("""
        UPDATE source_track_playlist_positions
        SET added_at = :addedAt,
            playlist_item_id_at_source = :playlistItemIdAtSource,
            status = :status
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND position = :position
    """)
    suspend fun updateRemotePosition(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        position: Int,
        addedAt: Instant?,
        playlistItemIdAtSource: String?,
        status: CrossRefStatus,
    )

    /**
     * Returns the track's visible placements across every playlist, sorted only by position. Rows
     * from different playlists that share a position number therefore have no fixed order among
     * themselves.
     */
    @Query("""
        SELECT * FROM source_track_playlist_positions
        WHERE source_track_id = :sourceTrackId
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY position ASC
    """)
    suspend fun getBySourceTrackId(sourceTrackId: Long): List<SourceTrackPlaylistPositionEntity>

    /**
     * This is the same lookup as getBySourceTrackId without the status filter, so PENDING_REMOVAL
     * rows are included too.
     */
    @Query("""
        SELECT * FROM source_track_playlist_positions
        WHERE source_track_id = :sourceTrackId
        ORDER BY position ASC
    """)
    suspend fun getAnyStatusBySourceTrackId(sourceTrackId: Long): List<SourceTrackPlaylistPositionEntity>

    /**
     * Room expands the list into one bound parameter per element. Results from all the ids are
     * merged into a single list ordered by position, not grouped by track.
     */
    @Query("""
        SELECT * FROM source_track_playlist_positions
        WHERE source_track_id IN (:sourceTrackIds)
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY position ASC
    """)
    suspend fun getBySourceTrackIds(sourceTrackIds: List<Long>): List<SourceTrackPlaylistPositionEntity>

    /**
     * Sorts on four columns so that getPagedForCollectionBackup, which uses the same ORDER BY,
     * returns slices of this exact sequence.
     */
    @Query("SELECT * FROM source_track_playlist_positions ORDER BY source_track_id ASC, source_id ASC, tag_id_at_source ASC, position ASC")
    suspend fun getAll(): List<SourceTrackPlaylistPositionEntity>

    /**
     * Paging needs a stable order. For example, limit 500 with offset 1000 returns rows 1001 to
     * 1500 of getAll's order, as long as the table does not change between calls.
     */
    @Query("SELECT * FROM source_track_playlist_positions ORDER BY source_track_id ASC, source_id ASC, tag_id_at_source ASC, position ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceTrackPlaylistPositionEntity>

    /**
     * Selects rows by SQLite's rowid. Ids that match nothing are skipped, and the rows come back
     * in no defined order.
     */
    @Query("SELECT * FROM source_track_playlist_positions WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceTrackPlaylistPositionEntity>

    @Query("SELECT COUNT(*) FROM source_track_playlist_positions")
    suspend fun countAll(): Long

    /**
     * Returns every row of one playlist, PENDING_REMOVAL included, in position order.
     */
    @Query("""
        SELECT * FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
        ORDER BY position ASC
    """)
    suspend fun getAnyStatusByPlaylist(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    ): List<SourceTrackPlaylistPositionEntity>

    /**
     * Returns the visible entries of one playlist. It is the same filter as countByPlaylist, so
     * its list size equals that count.
     */
    @Query("""
        SELECT * FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY position ASC
    """)
    suspend fun getByPlaylist(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    ): List<SourceTrackPlaylistPositionEntity>

    @Query("""
        SELECT COUNT(*) FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    suspend fun countByPlaylist(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    ): Int

    /**
     * Only visible rows are deleted. PENDING_REMOVAL rows for the playlist survive, so
     * getPendingRemovalRowsForSource and pendingRemovalIdsForTag can still find them afterwards.
     */
    @Query("""
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    suspend fun deleteAllForPlaylist(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * Removes every placement of the track in every playlist, whatever its status.
     */
    @Query("DELETE FROM source_track_playlist_positions WHERE source_track_id = :sourceTrackId")
    suspend fun deleteBySourceTrackId(sourceTrackId: Long)

    /**
     * Copies all cross-reference rows for [fromSourceTrackId] to [toSourceTrackId].
     * Rows that already exist for the destination are silently ignored (INSERT OR IGNORE).
     */
    @Query("""
        INSERT OR IGNORE INTO source_track_playlist_positions (
            source_track_id,
            tag_source,
            source_id,
            tag_id_at_source,
            position,
            added_at,
            playlist_item_id_at_source,
            status
        )
        SELECT
            :toSourceTrackId,
            tag_source,
            source_id,
            tag_id_at_source,
            position,
            added_at,
            playlist_item_id_at_source,
            status
        FROM source_track_playlist_positions
        WHERE source_track_id = :fromSourceTrackId
    """)
    /**
     * The source rows are left in place, and position and status are copied unchanged. Calling it
     * twice with the same ids adds nothing the second time, because the IGNORE clause skips the
     * rows that now conflict.
     */
    suspend fun copyPositionsToSourceTrack(
        fromSourceTrackId: Long,
        toSourceTrackId: Long,
    )

    /**
     * Affects every position of the track in this playlist and every status, including
     * PENDING_ADDITION rows. The rows stay stored but drop out of all status-filtered reads.
     */
    @Query("""
        UPDATE source_track_playlist_positions SET status = 'PENDING_REMOVAL'
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
    """)
    suspend fun markAllAsPendingRemoval(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * Matches only tag_source and source_id, so the result covers PENDING_REMOVAL rows of every
     * playlist on that source.
     */
    @Query("""
        SELECT * FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND status = 'PENDING_REMOVAL'
    """)
    suspend fun getPendingRemovalRowsForSource(
        tagSource: SourceTypeEntity,
        sourceId: Long
    ): List<SourceTrackPlaylistPositionEntity>

    /**
     * Returns the remote ids of tracks whose removal from this playlist is pending. The track must
     * belong to the same source type and source as the playlist, and tracks with an empty
     * id_at_source are skipped. If a track is pending removal at several positions, its id appears
     * once per position.
     */
    @Query("""
        SELECT st.id_at_source FROM source_track_playlist_positions p
        INNER JOIN source_tracks st ON st.id = p.source_track_id
        WHERE p.tag_source = :tagSource
          AND p.source_id = :sourceId
          AND p.tag_id_at_source = :tagIdAtSource
          AND p.status = 'PENDING_REMOVAL'
          AND st.source_type = :tagSource
          AND st.source_id = :sourceId
          AND st.id_at_source != ''
    """)
    suspend fun pendingRemovalIdsForTag(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    ): List<String>

    /**
     * Deletes across all playlists of the source, matching getPendingRemovalRowsForSource, so it
     * clears exactly the rows that query returned if nothing changed in between.
     */
    @Query("""
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND status = 'PENDING_REMOVAL'
    """)
    suspend fun deletePendingRemovalRowsForSource(
        tagSource: SourceTypeEntity,
        sourceId: Long
    )

    /**
     * Promotes on the whole source at once. Rows of any playlist on that source move from
     * PENDING_ADDITION to ACTIVE.
     */
    @Query("""
        UPDATE source_track_playlist_positions SET status = 'ACTIVE'
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND status = 'PENDING_ADDITION'
    """)
    suspend fun promotePendingAdditionsForSource(
        tagSource: SourceTypeEntity,
        sourceId: Long
    )

    /**
     * Unlike promotion, this is scoped to one playlist. PENDING_ADDITION rows of other playlists
     * on the same source are kept.
     */
    @Query("""
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND status = 'PENDING_ADDITION'
    """)
    suspend fun deletePendingAdditionsForTag(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * The subquery collects every source track whose parent_track_id matches. All their rows in
     * the playlist are deleted whatever their status, so one call covers each source variant of
     * the parent.
     */
    @Query("""
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = :parentTrackId
          )
    """)
    suspend fun deleteAllForParentTrack(
        parentTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * Marks the rows of all source tracks under the parent, whatever their current status. Rows
     * that are already PENDING_REMOVAL keep that status.
     */
    @Query("""
        UPDATE source_track_playlist_positions SET status = 'PENDING_REMOVAL'
        WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = :parentTrackId
          )
    """)
    suspend fun markAllAsPendingRemovalForParentTrack(
        parentTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * Only rows in PENDING_REMOVAL are set to ACTIVE. This undoes
     * markAllAsPendingRemovalForParentTrack, but it also turns rows that were PENDING_ADDITION
     * before marking into ACTIVE.
     */
    @Query("""
        UPDATE source_track_playlist_positions SET status = 'ACTIVE'
        WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
          AND status = 'PENDING_REMOVAL'
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = :parentTrackId
          )
    """)
    suspend fun restoreAllForParentTrack(
        parentTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * Deletes only the parent's rows that are pending removal in this playlist. Visible rows of
     * the same parent stay.
     */
    @Query("""
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
          AND status = 'PENDING_REMOVAL'
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = :parentTrackId
          )
    """)
    suspend fun deletePendingRemovalForParentTrack(
        parentTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * This is the list form of deletePendingRemovalForParentTrack. Room binds one parameter per
     * id, and an id with no source tracks simply matches nothing.
     */
    @Query("""
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
          AND status = 'PENDING_REMOVAL'
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id IN (:parentTrackIds)
          )
    """)
    suspend fun deletePendingRemovalForParentTracks(
        parentTrackIds: List<Long>,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * Targets a single occurrence by its position, so any other occurrences of the same track in
     * the playlist keep their status.
     */
    @Query("""
        UPDATE source_track_playlist_positions SET status = 'PENDING_REMOVAL'
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND position = :position
    """)
    suspend fun markEntryAsPendingRemoval(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        position: Int
    )

    /**
     * Removes all occurrences of the track in this playlist whatever their status, while its rows
     * in other playlists stay.
     */
    @Query("""
        DELETE FROM source_track_playlist_positions
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
    """)
    suspend fun deleteBySourceTrackAndPlaylist(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    )

    /**
     * Deletes one occurrence whatever its status. The positions of the other rows are not
     * renumbered, so gaps can remain.
     */
    @Query("""
        DELETE FROM source_track_playlist_positions
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND position = :position
    """)
    suspend fun deleteEntryByPosition(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        position: Int
    )

    /**
     * Moves one occurrence from oldPosition to newPosition without shifting other rows. If another
     * row of the same track already holds newPosition and a unique constraint covers these
     * columns, the UPDATE fails.
     */
    @Query("""
        UPDATE source_track_playlist_positions
        SET position = :newPosition
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND position = :oldPosition
    """)
    suspend fun updatePosition(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        oldPosition: Int,
        newPosition: Int
    )

    /**
     * The subquery picks the track's visible positions in this playlist in ascending order and
     * skips occurrenceIndex of them. For example, with positions 3, 7 and 12, index 1 selects 7.
     * An index past the end yields NULL, so position = NULL matches nothing and no row changes.
     */
    @Query("""
        UPDATE source_track_playlist_positions
        SET added_at = :addedAt
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND position = (
              SELECT position FROM source_track_playlist_positions
              WHERE source_track_id = :sourceTrackId
                AND tag_source = :tagSource
                AND source_id = :sourceId
                AND tag_id_at_source = :tagIdAtSource
                AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
              ORDER BY position ASC
              LIMIT 1 OFFSET :occurrenceIndex
          )
    """)
    /**
     * occurrenceIndex counts from zero over visible rows only. The outer UPDATE itself has no
     * status filter, so it changes whichever row of this track holds the selected position.
     */
    suspend fun updateAddedAtByOccurrence(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        addedAt: Instant?,
        occurrenceIndex: Int
    )

    /** Count of playlist positions whose source track on the same source has a non-empty idAtSource. */
    @Query("""
        SELECT COUNT(*) FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        WHERE stpp.tag_source = :tagSource AND stpp.source_id = :sourceId
          AND stpp.tag_id_at_source = :tagIdAtSource
          AND st.source_type = :tagSource
          AND st.source_id = :sourceId
          AND st.id_at_source != ''
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    /**
     * Room runs the query again and emits a new count whenever either joined table changes. Rows
     * with an empty id_at_source, or whose track is on another source, are not counted.
     */
    fun observeAvailableCount(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    ): Flow<Int>

    /** Total position count on a playlist, regardless of the source track's idAtSource. */
    @Query("""
        SELECT COUNT(*) FROM source_track_playlist_positions
        WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    /**
     * Uses the same filter as countByPlaylist but as a Flow. Comparing it with
     * observeAvailableCount shows how many visible entries have no usable remote id.
     */
    fun observeTotalCount(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    ): Flow<Int>

    /** Live count of distinct parent tracks across all tags in the link group. */
    @Query("""
        SELECT COUNT(DISTINCT st.parent_track_id)
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        INNER JOIN tags t
            ON stpp.tag_source = t.tag_source
            AND stpp.source_id = t.source_id
            AND stpp.tag_id_at_source = t.tag_id_at_source
        WHERE t.link_group_id = :linkGroupId
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    /**
     * A parent that appears in several playlists of the group, or several times in one playlist,
     * counts once. For example, parent 5 in playlists A and B gives 1. COUNT(DISTINCT ...) ignores
     * NULL parent ids, and the Flow re-emits when any of the three tables changes.
     */
    fun observeLinkedUnionCount(linkGroupId: Long): Flow<Int>

    /**
     * Playlist entries joined with their source track, in position order.
     * Includes tag_source / source_id / tag_id_at_source from the positions row and
     * the membership status from source_track_tags, falling back to the position's status.
     */
    @Query("""
        SELECT
            st.parent_track_id AS parentTrackId,
            stpp.source_track_id AS sourceTrackId,
            st.source_type AS trackSourceType,
            st.source_id AS trackSourceId,
            st.id_at_source AS idAtSource,
            stpp.playlist_item_id_at_source AS playlistItemIdAtSource,
            stpp.position AS position,
            ROW_NUMBER() OVER (ORDER BY stpp.position ASC) AS playlistOrderRank,
            stpp.added_at AS addedAt,
            stpp.tag_source AS tagSource,
            stpp.source_id AS sourceId,
            stpp.tag_id_at_source AS tagIdAtSource,
            COALESCE(stt.status, stpp.status) AS membershipStatus
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        LEFT JOIN source_track_tags stt
            ON stt.source_track_id = stpp.source_track_id
            AND stt.tag_source = stpp.tag_source
            AND stt.source_id = stpp.source_id
            AND stt.tag_id_at_source = stpp.tag_id_at_source
        WHERE stpp.tag_source = :tagSource
          AND stpp.source_id = :sourceId
          AND stpp.tag_id_at_source = :tagIdAtSource
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY stpp.position ASC
    """)
    /**
     * ROW_NUMBER is computed after the WHERE filter, so playlistOrderRank runs 1, 2, 3 over the
     * visible entries even when the stored positions have gaps. When no source_track_tags row
     * matches, the LEFT JOIN gives NULL and membershipStatus falls back to stpp.status.
     */
    suspend fun getPlaylistEntriesWithTrack(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    ): List<PlaylistEntryRow>

    /**
     * Finds the occurrenceIndex-th visible entry, counted from zero, among all source tracks of
     * the parent. If idAtSource is the empty string, that condition is true for every row, so the
     * source id does not narrow the search. Otherwise only the track with that remote id counts.
     */
    @Query("""
        SELECT stpp.* FROM source_track_playlist_positions stpp
        WHERE stpp.tag_source = :tagSource
          AND stpp.source_id = :sourceId
          AND stpp.tag_id_at_source = :tagIdAtSource
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
          AND stpp.source_track_id IN (
              SELECT id FROM source_tracks
              WHERE parent_track_id = :parentTrackId
                AND (:idAtSource = '' OR id_at_source = :idAtSource)
          )
        ORDER BY stpp.position ASC
        LIMIT 1 OFFSET :occurrenceIndex
    """)
    suspend fun getOccurrencePositionByParentTrack(
        parentTrackId: Long,
        idAtSource: String,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        occurrenceIndex: Int
    ): SourceTrackPlaylistPositionEntity?

    @Query("""
        SELECT position FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
          AND position < :anchorPosition
          AND NOT (source_track_id = :excludeSourceTrackId AND position = :excludePosition)
        ORDER BY position DESC
        LIMIT 1
    """)
    /**
     * Returns the highest visible position strictly below anchorPosition, skipping the single row
     * named by the exclude pair. For example, with positions 10, 20 and 30, anchor 30 gives 20,
     * and it gives 10 if the excluded row is at 20. It returns null when no such row exists.
     */
    suspend fun getPositionBeforeExcluding(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        anchorPosition: Int,
        excludeSourceTrackId: Long,
        excludePosition: Int
    ): Int?

    @Query("""
        SELECT position FROM source_track_playlist_positions
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
          AND NOT (source_track_id = :excludeSourceTrackId AND position = :excludePosition)
        ORDER BY position DESC
        LIMIT 1
    """)
    /**
     * Returns the highest visible position in the playlist apart from the excluded row, or null
     * when that row is the only visible one or the playlist is empty.
     */
    suspend fun getLastPositionExcluding(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        excludeSourceTrackId: Long,
        excludePosition: Int
    ): Int?

    @Query("""
        SELECT
            st.parent_track_id AS parentTrackId,
            stpp.source_track_id AS sourceTrackId,
            st.source_type AS trackSourceType,
            st.source_id AS trackSourceId,
            st.id_at_source AS idAtSource,
            stpp.playlist_item_id_at_source AS playlistItemIdAtSource,
            stpp.position AS position,
            ROW_NUMBER() OVER (ORDER BY stpp.position ASC) AS playlistOrderRank,
            stpp.added_at AS addedAt,
            stpp.tag_source AS tagSource,
            stpp.source_id AS sourceId,
            stpp.tag_id_at_source AS tagIdAtSource,
            COALESCE(stt.status, stpp.status) AS membershipStatus
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        LEFT JOIN source_track_tags stt
            ON stt.source_track_id = stpp.source_track_id
            AND stt.tag_source = stpp.tag_source
            AND stt.source_id = stpp.source_id
            AND stt.tag_id_at_source = stpp.tag_id_at_source
        WHERE stpp.tag_source = :tagSource
          AND stpp.source_id = :sourceId
          AND stpp.tag_id_at_source = :tagIdAtSource
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY stpp.position ASC
        LIMIT :limit OFFSET :offset
    """)
    /**
     * The window function is evaluated before LIMIT and OFFSET, so ranks follow the whole filtered
     * playlist. For example, limit 25 with offset 50 returns ranks 51 to 75, not 1 to 25.
     */
    suspend fun getPlaylistTracksPage(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        limit: Int,
        offset: Int,
    ): List<PlaylistEntryRow>

    /**
     * Room runs the caller's query as given. Its result columns must use the PlaylistEntryRow
     * names, as the aliases in getPlaylistTracksPage do, to be mapped.
     */
    @RawQuery
    suspend fun getPlaylistTracksPageRaw(query: RoomRawQuery): List<PlaylistEntryRow>

    /**
     * The count is read from the first column of the first row the raw query returns.
     */
    @RawQuery
    suspend fun countPlaylistTracksRaw(query: RoomRawQuery): Int

    /**
     * The caller's SQL must return columns named after the PlaylistOccurrenceRow fields.
     */
    @RawQuery
    suspend fun getPlaylistOccurrenceKeysRaw(query: RoomRawQuery): List<PlaylistOccurrenceRow>

    /**
     * The playlist is matched on its own source, given as tagSource and tagSourceId, while the
     * track's source is given separately as trackSourceType and trackSourceId, so the two can
     * differ. There is no status filter, but rows with a null added_at are left out.
     */
    @Query("""
        SELECT st.id_at_source AS idAtSource, stpp.source_track_id AS sourceTrackId, stpp.added_at AS addedAt
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        WHERE stpp.tag_source = :tagSource
          AND stpp.source_id = :tagSourceId
          AND stpp.tag_id_at_source = :tagIdAtSource
          AND stpp.added_at IS NOT NULL
          AND st.source_type = :trackSourceType
          AND st.source_id = :trackSourceId
    """)
    suspend fun getAddedAtsOnSourceTracks(
        tagSource: SourceTypeEntity,
        tagSourceId: Long,
        tagIdAtSource: String,
        trackSourceType: SourceTypeEntity,
        trackSourceId: Long,
    ): List<SourceTrackAddedAtRow>

    /**
     * Returns the same rows and ordering as getPlaylistEntriesWithTrack, as a Flow that Room
     * re-emits whenever one of the three tables read here changes.
     */
    @Query("""
        SELECT
            st.parent_track_id AS parentTrackId,
            stpp.source_track_id AS sourceTrackId,
            st.source_type AS trackSourceType,
            st.source_id AS trackSourceId,
            st.id_at_source AS idAtSource,
            stpp.playlist_item_id_at_source AS playlistItemIdAtSource,
            stpp.position AS position,
            ROW_NUMBER() OVER (ORDER BY stpp.position ASC) AS playlistOrderRank,
            stpp.added_at AS addedAt,
            stpp.tag_source AS tagSource,
            stpp.source_id AS sourceId,
            stpp.tag_id_at_source AS tagIdAtSource,
            COALESCE(stt.status, stpp.status) AS membershipStatus
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        LEFT JOIN source_track_tags stt
            ON stt.source_track_id = stpp.source_track_id
            AND stt.tag_source = stpp.tag_source
            AND stt.source_id = stpp.source_id
            AND stt.tag_id_at_source = stpp.tag_id_at_source
        WHERE stpp.tag_source = :tagSource
          AND stpp.source_id = :sourceId
          AND stpp.tag_id_at_source = :tagIdAtSource
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY stpp.position ASC
    """)
    fun observePlaylistEntriesWithTrack(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String
    ): Flow<List<PlaylistEntryRow>>
}
