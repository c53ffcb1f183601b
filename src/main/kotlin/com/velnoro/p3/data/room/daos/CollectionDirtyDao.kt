/*
 * Keeps a change log in `collection_dirty`, where each row is one (table name, rowid) mark with a
 * `seq` that orders the marks. The cascade queries mark every child row of a changed parent with
 * one `seq`, and a re-marked row moves up to the newer `seq`. A consumer reads marks in `seq`
 * order with [next] or [nextAfter], then filters them per table through the `...ClearOf` queries,
 * which drop rows tied to any source in a busy list. For tag lists, it reads each list's identity
 * with the `marked...Lists` queries and tests it with [isListBusy]. It then deletes what it
 * handled with [deleteCaptured] or [deleteUpTo], so a mark whose `seq` rose after it was read
 * stays in the log.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.CollectionDirtyEntity

/**
 * Room generates the implementation; every marking insert relies on a unique key over (`tbl`,
 * `row_id`), which the ON CONFLICT target requires, so a row holds at most one mark.
 */
@Dao
interface CollectionDirtyDao {

    // ── change capture ─────────────────────────────────────────────────────────────────────────────

    @Query("SELECT COALESCE(MAX(seq), 0) FROM collection_dirty")
    suspend fun maxSeq(): Long

    /**
     * Drops every mark at or below [seq], across all tables; with a bound read earlier from
     * [maxSeq], marks written after that read carry a higher `seq` and survive.
     */
    @Query("DELETE FROM collection_dirty WHERE seq <= :seq")
    suspend fun deleteUpTo(seq: Long)

    /**
     * Always returns the lowest-`seq` marks, so calling it again returns the same rows until they
     * are deleted.
     */
    @Query("SELECT * FROM collection_dirty ORDER BY seq ASC LIMIT :limit")
    suspend fun next(limit: Int): List<CollectionDirtyEntity>

    /** Reads marks in `seq` order with a keyset cursor — the keyset form of [next]. */
    @Query("SELECT * FROM collection_dirty WHERE seq > :afterSeq ORDER BY seq ASC LIMIT :limit")
    suspend fun nextAfter(afterSeq: Long, limit: Int): List<CollectionDirtyEntity>

    /**
     * Counts marks across all tables; as each (`tbl`, `row_id`) pair holds one mark, this is the
     * number of distinct marked rows.
     */
    @Query("SELECT COUNT(*) FROM collection_dirty")
    suspend fun count(): Long

    /** Clears captured marks (at or below [maxSeq]) while keeping any mark re-added after capture
     *  with a newer `seq`. */
    @Query("DELETE FROM collection_dirty WHERE tbl = :table AND row_id IN (:rowIds) AND seq <= :maxSeq")
    suspend fun deleteCaptured(table: String, rowIds: List<Long>, maxSeq: Long)

    /**
     * Removes every mark regardless of `seq`, including ones added after any earlier read.
     */
    @Query("DELETE FROM collection_dirty")
    suspend fun clear()

    // ── cascade marking ────────────────────────────────────────────────────────────────────────────
    //
    // Each query marks the child rows of one parent with the given `seq`; a row that is already
    // marked takes the new `seq` through ON CONFLICT.

    @Query(
        """
        INSERT INTO collection_dirty (tbl, row_id, seq)
        SELECT tbl, rid, :seq FROM (
        SELECT 'source_tracks' AS tbl, rowid AS rid FROM source_tracks WHERE source_id = :sourceId
        UNION ALL SELECT 'tags', rowid AS rid FROM tags WHERE source_id = :sourceId
        UNION ALL SELECT 'library_folders', rowid AS rid FROM library_folders WHERE source_id = :sourceId
        UNION ALL SELECT 'source_default_tags', rowid AS rid FROM source_default_tags WHERE source_id = :sourceId
        UNION ALL SELECT 'visibility_overrides', rowid AS rid FROM visibility_overrides WHERE source_id = :sourceId
        UNION ALL SELECT 'snapshots', rowid AS rid FROM snapshots WHERE source_id = :sourceId
        UNION ALL SELECT 'source_track_tags', rowid AS rid FROM source_track_tags WHERE source_id = :sourceId
        UNION ALL SELECT 'source_track_playlist_positions', rowid AS rid FROM source_track_playlist_positions WHERE source_id = :sourceId
        ) WHERE true
        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq
        """,
    )
    /**
     * Marks the rows of eight child tables that carry [sourceId]; the `source_instances` row
     * itself is not marked. The outer `WHERE true` is needed because SQLite would otherwise parse
     * ON CONFLICT after INSERT … SELECT as a join constraint.
     */
    suspend fun markSourceChildren(sourceId: Long, seq: Long)

    @Query(
        """
        INSERT INTO collection_dirty (tbl, row_id, seq)
        SELECT tbl, rid, :seq FROM (
        SELECT 'source_track_tags' AS tbl, rowid AS rid FROM source_track_tags
            WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
        UNION ALL SELECT 'source_track_playlist_positions', rowid AS rid FROM source_track_playlist_positions
            WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
        UNION ALL SELECT 'snapshots', rowid AS rid FROM snapshots
            WHERE source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
        ) WHERE true
        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq
        """,
    )
    /**
     * Snapshots are matched on source and list id only, so snapshots of the same id under any tag
     * source are marked as well.
     */
    suspend fun markListChildren(tagSource: String, sourceId: Long, tagIdAtSource: String, seq: Long)

    @Query(
        """
        INSERT INTO collection_dirty (tbl, row_id, seq)
        SELECT tbl, rid, :seq FROM (
        SELECT 'source_track_tags' AS tbl, m.rowid AS rid FROM source_track_tags m
            JOIN source_tracks st ON st.id = m.source_track_id WHERE st.parent_track_id = :trackId
        UNION ALL SELECT 'source_track_playlist_positions', p.rowid AS rid FROM source_track_playlist_positions p
            JOIN source_tracks st ON st.id = p.source_track_id WHERE st.parent_track_id = :trackId
        ) WHERE true
        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq
        """,
    )
    /**
     * Marks membership and position rows of every source track whose `parent_track_id` is
     * [trackId]; the `tracks` row and the source tracks themselves are not marked.
     */
    suspend fun markTrackListChildren(trackId: Long, seq: Long)

    @Query(
        """
        INSERT INTO collection_dirty (tbl, row_id, seq)
        SELECT tbl, rid, :seq FROM (
        SELECT 'source_tracks' AS tbl, rowid AS rid FROM source_tracks WHERE album_id = :albumId
        ) WHERE true
        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq
        """,
    )
    /**
     * Marks only the source tracks pointing at [albumId]; the album's `track_albums` rows are not
     * touched here.
     */
    suspend fun markAlbumChildren(albumId: Long, seq: Long)

    @Query(
        """
        INSERT INTO collection_dirty (tbl, row_id, seq)
        SELECT tbl, rid, :seq FROM (
        SELECT 'tags' AS tbl, rowid AS rid FROM tags WHERE link_group_id = :linkGroupId
        ) WHERE true
        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq
        """,
    )
    /**
     * Marks every tag in the link group, whichever source it belongs to.
     */
    suspend fun markLinkGroupChildren(linkGroupId: Long, seq: Long)

    @Query(
        """
        INSERT INTO collection_dirty (tbl, row_id, seq)
        SELECT tbl, rid, :seq FROM (
        SELECT 'tracks' AS tbl, rowid AS rid FROM tracks WHERE track_cover_image_id = :imageId
        UNION ALL SELECT 'albums', rowid AS rid FROM albums WHERE album_cover_image_id = :imageId
        ) WHERE true
        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq
        """,
    )
    /**
     * Marks tracks and albums using the image as cover; source tracks referencing the same image
     * are not marked.
     */
    suspend fun markImageChildren(imageId: Long, seq: Long)

    // ── clears against busy sources ────────────────────────────────────────────────────────────────
    //
    // Each query returns those of [rowIds] whose row is not tied to any source in `busy`.

    @Query(
        """
        SELECT t.rowid FROM tracks t WHERE t.rowid IN (:rowIds)
            AND EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = t.track_id)
            AND NOT EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = t.track_id AND st.source_id IN (:busy))
        """,
    )
    /**
     * A track is returned only if at least one source track has it as parent, so a track with no
     * source tracks is never returned. Example: track 7 carried by sources 1 and 3 with busy = [3]
     * is held back; with busy = [2] it is returned.
     */
    suspend fun tracksClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    @Query(
        """
        SELECT st.rowid FROM source_tracks st WHERE st.rowid IN (:rowIds)
            AND st.source_id NOT IN (:busy)
            AND NOT EXISTS (SELECT 1 FROM source_tracks b WHERE b.parent_track_id = st.parent_track_id AND b.source_id IN (:busy))
        """,
    )
    /**
     * Holds back a source track when its own source is busy or when any sibling under the same
     * parent track is; a NULL `parent_track_id` matches no sibling, so only its own source is then
     * checked.
     */
    suspend fun sourceTracksClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    @Query(
        """
        SELECT x.rowid FROM track_albums x WHERE x.rowid IN (:rowIds)
            AND EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id)
            AND NOT EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id AND st.source_id IN (:busy))
        """,
    )
    /**
     * Same rule as [tracksClearOf], applied through the link's `track_id`.
     */
    suspend fun trackAlbumsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    @Query(
        """
        SELECT x.rowid FROM track_artists x WHERE x.rowid IN (:rowIds)
            AND EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id)
            AND NOT EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id AND st.source_id IN (:busy))
        """,
    )
    /**
     * Same rule as [tracksClearOf], applied through the link's `track_id`.
     */
    suspend fun trackArtistsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    @Query(
        """
        SELECT x.rowid FROM track_genres x WHERE x.rowid IN (:rowIds)
            AND EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id)
            AND NOT EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id AND st.source_id IN (:busy))
        """,
    )
    /**
     * Same rule as [tracksClearOf], applied through the link's `track_id`.
     */
    suspend fun trackGenresClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    @Query(
        """
        SELECT a.rowid FROM albums a WHERE a.rowid IN (:rowIds)
            AND NOT EXISTS (SELECT 1 FROM album_sources s WHERE s.album_id = a.album_id AND s.source_id IN (:busy))
            AND NOT EXISTS (
                SELECT 1 FROM source_tracks st JOIN source_tracks b ON b.parent_track_id = st.parent_track_id
                WHERE st.album_id = a.album_id AND b.source_id IN (:busy)
            )
            AND NOT EXISTS (
                SELECT 1 FROM track_albums ta JOIN source_tracks b ON b.parent_track_id = ta.track_id
                WHERE ta.album_id = a.album_id AND b.source_id IN (:busy)
            )
        """,
    )
    /**
     * An album is held back if a busy source lists it in `album_sources`, if a busy source carries
     * a track that one of the album's source tracks shares a parent with, or if a busy source
     * carries a track linked to it through `track_albums`. Unlike the track queries there is no
     * existence check, so an album with no ties at all is returned.
     */
    suspend fun albumsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    @Query(
        """
        SELECT x.rowid FROM album_sources x WHERE x.rowid IN (:rowIds)
            AND x.source_id NOT IN (:busy)
            AND NOT EXISTS (SELECT 1 FROM album_sources s WHERE s.album_id = x.album_id AND s.source_id IN (:busy))
            AND NOT EXISTS (
                SELECT 1 FROM source_tracks st JOIN source_tracks b ON b.parent_track_id = st.parent_track_id
                WHERE st.album_id = x.album_id AND b.source_id IN (:busy)
            )
            AND NOT EXISTS (
                SELECT 1 FROM track_albums ta JOIN source_tracks b ON b.parent_track_id = ta.track_id
                WHERE ta.album_id = x.album_id AND b.source_id IN (:busy)
            )
        """,
    )
    /**
     * Applies the same three album checks as [albumsClearOf] to the row's `album_id`, and also
     * holds back the row when its own `source_id` is busy.
     */
    suspend fun albumSourcesClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    @Query(
        """
        SELECT i.rowid FROM images i WHERE i.rowid IN (:rowIds)
            AND (
                EXISTS (SELECT 1 FROM tracks t WHERE t.track_cover_image_id = i.image_id)
                OR EXISTS (SELECT 1 FROM albums a WHERE a.album_cover_image_id = i.image_id)
                OR EXISTS (SELECT 1 FROM source_tracks st WHERE st.track_cover_image_id = i.image_id)
            )
            AND NOT EXISTS (
                SELECT 1 FROM tracks t JOIN source_tracks b ON b.parent_track_id = t.track_id
                WHERE t.track_cover_image_id = i.image_id AND b.source_id IN (:busy)
            )
            AND NOT EXISTS (
                SELECT 1 FROM source_tracks st JOIN source_tracks b ON b.parent_track_id = st.parent_track_id
                WHERE st.track_cover_image_id = i.image_id AND b.source_id IN (:busy)
            )
            AND NOT EXISTS (
                SELECT 1 FROM albums a WHERE a.album_cover_image_id = i.image_id AND (
                    EXISTS (SELECT 1 FROM album_sources s WHERE s.album_id = a.album_id AND s.source_id IN (:busy))
                    OR EXISTS (
                        SELECT 1 FROM source_tracks st JOIN source_tracks b ON b.parent_track_id = st.parent_track_id
                        WHERE st.album_id = a.album_id AND b.source_id IN (:busy)
                    )
                    OR EXISTS (
                        SELECT 1 FROM track_albums ta JOIN source_tracks b ON b.parent_track_id = ta.track_id
                        WHERE ta.album_id = a.album_id AND b.source_id IN (:busy)
                    )
                )
            )
        """,
    )
    /**
     * An image is returned only while some track, album or source track uses it as cover, so an
     * unreferenced image is never returned. Any single cover use tied to a busy source, through a
     * track, a source track or an album judged by the [albumsClearOf] rules, holds it back.
     */
    suspend fun imagesClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    /**
     * Compares the instance's own `id`, not a `source_id` column, with [busy].
     */
    @Query("SELECT rowid FROM source_instances WHERE rowid IN (:rowIds) AND id NOT IN (:busy)")
    suspend fun sourceInstancesClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    /**
     * Only the folder's own source is checked.
     */
    @Query("SELECT rowid FROM library_folders WHERE rowid IN (:rowIds) AND source_id NOT IN (:busy)")
    suspend fun libraryFoldersClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    /**
     * Only the override's own source is checked.
     */
    @Query("SELECT rowid FROM visibility_overrides WHERE rowid IN (:rowIds) AND source_id NOT IN (:busy)")
    suspend fun visibilityOverridesClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    /**
     * Only the row's owning `source_id` is checked; the source named by the default tag itself is
     * not.
     */
    @Query("SELECT rowid FROM source_default_tags WHERE rowid IN (:rowIds) AND source_id NOT IN (:busy)")
    suspend fun sourceDefaultTagsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    /**
     * A group is held back if any of its tags belongs to a busy source; a group with no tags is
     * returned.
     */
    @Query(
        """
        SELECT g.rowid FROM link_groups g WHERE g.rowid IN (:rowIds)
            AND NOT EXISTS (SELECT 1 FROM tags t WHERE t.link_group_id = g.id AND t.source_id IN (:busy))
        """,
    )
    suspend fun linkGroupsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long>

    // ── tag lists ──────────────────────────────────────────────────────────────────────────────────

    /** Whether the list named by ([tagSource], [sourceId], [tagIdAtSource]) is tied to a source in
     *  [busy]: its own source is busy, it shares a link group with a busy source's tag, a busy source
     *  holds it as a default tag, or a membership or position row of it sits on a track that a busy
     *  source also carries. An empty [tagSource] matches any tag source. */
    @Query(
        """
        SELECT
            :sourceId IN (:busy)
            OR EXISTS (
                SELECT 1 FROM tags l
                WHERE (:tagSource = '' OR l.tag_source = :tagSource) AND l.source_id = :sourceId AND l.tag_id_at_source = :tagIdAtSource
                    AND l.link_group_id IN (SELECT b.link_group_id FROM tags b WHERE b.source_id IN (:busy) AND b.link_group_id IS NOT NULL)
            )
            OR EXISTS (
                SELECT 1 FROM source_default_tags d
                WHERE d.source_id IN (:busy) AND (:tagSource = '' OR d.tag_source = :tagSource)
                    AND d.tag_source_id = :sourceId AND d.tag_id_at_source = :tagIdAtSource
            )
            OR EXISTS (
                SELECT 1 FROM source_track_tags m
                JOIN source_tracks st ON st.id = m.source_track_id
                JOIN source_tracks b ON b.parent_track_id = st.parent_track_id
                WHERE (:tagSource = '' OR m.tag_source = :tagSource) AND m.source_id = :sourceId AND m.tag_id_at_source = :tagIdAtSource
                    AND b.source_id IN (:busy)
            )
            OR EXISTS (
                SELECT 1 FROM source_track_playlist_positions p
                JOIN source_tracks st ON st.id = p.source_track_id
                JOIN source_tracks b ON b.parent_track_id = st.parent_track_id
                WHERE (:tagSource = '' OR p.tag_source = :tagSource) AND p.source_id = :sourceId AND p.tag_id_at_source = :tagIdAtSource
                    AND b.source_id IN (:busy)
            )
        """,
    )
    /**
     * The SELECT yields one row whose OR of conditions Room reads as the Boolean, and the
     * `:sourceId IN (:busy)` term settles it without evaluating the subqueries when it already
     * holds.
     */
    suspend fun isListBusy(tagSource: String, sourceId: Long, tagIdAtSource: String, busy: List<Long>): Boolean

    // ── per-kind mark reads for the tag lists ──────────────────────────────────────────────────────

    @Query(
        "SELECT rowid AS rowId, tag_source AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource " +
            "FROM tags WHERE rowid IN (:rowIds)",
    )
    /**
     * Each row carries the rowid plus the three fields [isListBusy] takes, so a marked tag can be
     * tested for busy ties before its mark is cleared.
     */
    suspend fun markedTagLists(rowIds: List<Long>): List<MarkedListRow>

    @Query(
        "SELECT rowid AS rowId, tag_source AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource " +
            "FROM source_track_tags WHERE rowid IN (:rowIds)",
    )
    /**
     * Several membership rows of one list give several results with the same list identity but
     * different rowids.
     */
    suspend fun markedMembershipLists(rowIds: List<Long>): List<MarkedListRow>

    @Query(
        "SELECT rowid AS rowId, tag_source AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource " +
            "FROM source_track_playlist_positions WHERE rowid IN (:rowIds)",
    )
    /**
     * Several position rows of one list likewise give repeated list identities, each with its own
     * rowid.
     */
    suspend fun markedPositionLists(rowIds: List<Long>): List<MarkedListRow>

    /** Snapshots are read without a `tag_source`, so [MarkedListRow]'s tagSource is the empty string,
     *  which [isListBusy] treats as matching any tag source. */
    @Query(
        "SELECT rowid AS rowId, '' AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource " +
            "FROM snapshots WHERE rowid IN (:rowIds)",
    )
    /**
     * Rows of lists with the same source and list id under different tag sources cannot be told
     * apart in this result.
     */
    suspend fun markedSnapshotLists(rowIds: List<Long>): List<MarkedListRow>
}
