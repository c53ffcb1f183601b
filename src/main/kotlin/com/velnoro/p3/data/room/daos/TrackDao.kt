/*
 * Room data-access interface for the tracks table and the tables linked to it. It covers plain
 * CRUD, lookups, album and tag reads that reach tracks through source_tracks and
 * source_track_tags, and fill-only UPDATEs that set a column only when it is empty. Entanglement
 * candidate search builds parameterised raw SQL in Kotlin. It unions an indexed pass over the
 * persisted norm columns with a fallback pass that normalises text inside SQLite for rows whose
 * norms are still empty. Any statement with numbered placeholders must list its bound arguments in
 * the same order as its `?` markers appear.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.RawQuery
import androidx.room3.RoomRawQuery
import androidx.room3.Update
import com.velnoro.p3.data.room.bindTypedArgs
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.djlibrary.domain.core.QueryStats
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation of every annotated method; the Kotlin-bodied methods at the
 * end run inside that implementation and call its raw-query methods.
 */
@Dao
interface TrackDao {

    // --- INSERT ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrack(track: TrackEntity): Long

    /**
     * With REPLACE, a conflicting row is deleted and the new row inserted in its place, so this is
     * not an in-place update of the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllTracks(tracks: List<TrackEntity>)

    // --- UPDATE ---

    @Update
    suspend fun updateTrack(track: TrackEntity)

    // --- DELETE ---

    @Delete
    suspend fun deleteTrack(track: TrackEntity)

    /**
     * Returns the number of rows deleted, which is 0 when no track has that id.
     */
    @Query("DELETE FROM tracks WHERE track_id = :trackId")
    suspend fun deleteTrackById(trackId: Int): Int

    // --- SELECT ---

    @Query("SELECT * FROM tracks WHERE track_id = :trackId")
    suspend fun getTrackById(trackId: Long): TrackEntity?

    /**
     * Resolves the track row for a portable ``syncId``.
     */
    @Query("SELECT * FROM tracks WHERE sync_id = :syncId LIMIT 1")
    suspend fun getTrackBySyncId(syncId: String): TrackEntity?

    /**
     * Tracks whose sync metadata is tombstoned and that carry no absorption alias.
     */
    @Query("""
        SELECT t.* FROM tracks t
        JOIN sync_meta m ON m.entity_type = 'track' AND m.entity_key = t.sync_id
        WHERE m.deleted = 1
          AND NOT EXISTS (SELECT 1 FROM entity_aliases a WHERE a.old_sync_id = t.sync_id)
        ORDER BY t.track_id ASC
        """)
    /**
     * The inner join drops tracks that have no sync_meta row, so only tracks with an explicit
     * tombstone (deleted = 1) and no alias in entity_aliases are returned, in ascending track_id
     * order.
     */
    suspend fun getTracksWithTombstonedSyncMeta(): List<TrackEntity>

    /**
     * Tombstoned tracks that already carry an absorption alias.
     */
    @Query("""
        SELECT t.* FROM tracks t
        JOIN sync_meta m ON m.entity_type = 'track' AND m.entity_key = t.sync_id
        WHERE m.deleted = 1
          AND EXISTS (SELECT 1 FROM entity_aliases a WHERE a.old_sync_id = t.sync_id)
        ORDER BY t.track_id ASC
        """)
    /**
     * Differs from the previous query only in EXISTS versus NOT EXISTS, so the two results split
     * the tombstoned tracks between them with no overlap.
     */
    suspend fun getAbsorbedTracksWithTombstonedSyncMeta(): List<TrackEntity>

    /** Look up a track by its normalised title. */
    @Query("SELECT * FROM tracks WHERE title_norm = :titleNorm LIMIT 1")
    suspend fun getTrackByTitleNorm(titleNorm: String): TrackEntity?

    @Query("SELECT * FROM tracks ORDER BY title ASC")
    suspend fun getAllTracks(): List<TrackEntity>

    /** Stable slice of library tracks for collection backup. */
    @Query("SELECT * FROM tracks ORDER BY track_id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(
        limit: Int,
        offset: Int,
    ): List<TrackEntity>

    /**
     * Room expands the list into one placeholder per id; an empty list matches nothing and returns
     * an empty result.
     */
    @Query("SELECT * FROM tracks WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackEntity>

    /**
     * The query text is not escaped, so `%` and `_` typed by the user act as LIKE wildcards.
     * SQLite's LIKE ignores case for ASCII letters by default. The Flow re-emits whenever the
     * tracks table changes.
     */
    @Query("SELECT * FROM tracks WHERE title LIKE '%' || :query || '%' ORDER BY title ASC")
    fun searchTracksByTitle(query: String): Flow<List<TrackEntity>>

    // Non-empty distinct comments across the whole library.
    // NOCASE dedupes/sorts case-insensitively.
    @Query("SELECT DISTINCT comments FROM tracks WHERE comments IS NOT NULL AND TRIM(comments) != '' ORDER BY comments COLLATE NOCASE ASC")
    fun getDistinctComments(): Flow<List<String>>

    // Non-empty distinct label values across the whole library.
    @Query("SELECT DISTINCT label FROM tracks WHERE label IS NOT NULL AND TRIM(label) != '' ORDER BY label COLLATE NOCASE ASC")
    fun getDistinctLabels(): Flow<List<String>>

    // Same result set as the Flows above, bounded by a limit parameter.
    @Query("SELECT DISTINCT comments FROM tracks WHERE comments IS NOT NULL AND TRIM(comments) != '' ORDER BY comments COLLATE NOCASE ASC LIMIT :limit")
    fun observeDistinctComments(limit: Int): Flow<List<String>>

    /**
     * In SQLite a negative LIMIT means no upper bound, so passing -1 gives the same rows as
     * getDistinctLabels.
     */
    @Query("SELECT DISTINCT label FROM tracks WHERE label IS NOT NULL AND TRIM(label) != '' ORDER BY label COLLATE NOCASE ASC LIMIT :limit")
    fun observeDistinctLabels(limit: Int): Flow<List<String>>

    /**
     * The IN filter keeps only the join rows for listed artists, and HAVING then requires each
     * listed name to be found. For names ["A","B"], a track with artists A, B and C yields A and
     * B, so the count is 2 and the track is returned. Extra artists on the track are not checked.
     */
    @Query("""
    SELECT t.* FROM tracks t
    INNER JOIN track_artists ta ON t.track_id = ta.track_id
    WHERE t.title = :trackTitle  COLLATE NOCASE
    AND ta.artist_name COLLATE NOCASE IN (:artistNames)
    GROUP BY t.track_id
    HAVING COUNT(DISTINCT ta.artist_name) = :artistCount
""")
    /**
     * artistCount defaults to the list size, so duplicate names in artistNames raise the expected
     * count above what COUNT(DISTINCT) can reach, and then no track matches.
     */
    suspend fun getTracksForArtistAndTitle(
        artistNames: List<String>,
        trackTitle: String,
        artistCount: Int = artistNames.size
    ): List<TrackEntity>

    /**
     * Offset paging over title order; a page is stable only as long as no rows are inserted or
     * deleted between calls.
     */
    @Query("SELECT * FROM tracks ORDER BY title ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedTracks(limit: Int, offset: Int): List<TrackEntity>

    /**
     * Emits null while no row has this id, and emits again on each change to the tracks table.
     */
    @Query("SELECT * FROM tracks WHERE track_id = :trackId")
    fun observeTrackById(trackId: Long): Flow<TrackEntity?>

    /**
     * Parameterised library-track fetch through a raw query.
     */
    @RawQuery
    suspend fun getTracksRaw(query: RoomRawQuery): List<TrackEntity>

    @RawQuery
    suspend fun getTrackIdsRaw(query: RoomRawQuery): List<TrackIdRow>

    /**
     * The statement and its bindings come entirely from the caller; Room only maps the result rows
     * to LegacyTrackSourceRow.
     */
    @RawQuery
    suspend fun getLegacyTrackSourcesRaw(query: RoomRawQuery): List<LegacyTrackSourceRow>

    /**
     * Caller-built SQL; the result columns must match LegacyTrackTagRow.
     */
    @RawQuery
    suspend fun getLegacyTrackTagsRaw(query: RoomRawQuery): List<LegacyTrackTagRow>

    /**
     * Caller-built SQL; the result columns must match LegacyPlaylistPositionRow.
     */
    @RawQuery
    suspend fun getLegacyPlaylistPositionsRaw(query: RoomRawQuery): List<LegacyPlaylistPositionRow>

    /**
     * Returns the same row type as getAlbumsForTracks, so the caller's SQL must also project a
     * track_id column next to the album columns.
     */
    @RawQuery
    suspend fun getLegacyAlbumsForTracksRaw(query: RoomRawQuery): List<TrackAlbumWithAlbum>

    /**
     * Result order is whatever SQLite returns, not the order of trackIds; ids with no row are
     * simply missing.
     */
    @Query("SELECT * FROM tracks WHERE track_id IN (:trackIds)")
    suspend fun getTracksByIds(trackIds: List<Long>): List<TrackEntity>

    /**
     * Canonical-track-scoped album fetch, joined via source_tracks.
     */
    @Query("""
        SELECT a.* FROM albums a
        INNER JOIN source_tracks st ON a.album_id = st.album_id
        WHERE st.parent_track_id = :trackId
        GROUP BY a.album_id
    """)
    /**
     * A track reaches an album through each of its source tracks, so GROUP BY album_id collapses
     * repeats into one row per album.
     */
    suspend fun getAlbumsForTrack(trackId: Long): List<AlbumEntity>

    /**
     * Batch of canonical-track → albums mapping.
     *
     * The `track_id` projected alongside each album row lets the caller bucket
     * results by track without re-querying.
     */
    @Query("""
        SELECT st.parent_track_id AS track_id, a.* FROM albums a
        INNER JOIN source_tracks st ON a.album_id = st.album_id
        WHERE st.parent_track_id IN (:trackIds)
        GROUP BY st.parent_track_id, a.album_id
    """)
    /**
     * Grouping on the (track, album) pair keeps one row per album for each track, while the same
     * album can still appear under several tracks.
     */
    suspend fun getAlbumsForTracks(trackIds: List<Long>): List<TrackAlbumWithAlbum>

    /**
     * Batch fetch of tags present on any of the given tracks. Walks
     * source_track_tags → tags via the `(tag_source, source_id, tag_id_at_source)`
     * composite key, counting only active, pending-addition and synced-unavailable edges.
     */
    @Query("""
    SELECT DISTINCT t.* FROM tags t
    INNER JOIN source_track_tags stt
        ON t.tag_source = stt.tag_source
        AND t.source_id = stt.source_id
        AND t.tag_id_at_source = stt.tag_id_at_source
    INNER JOIN source_tracks st
        ON st.id = stt.source_track_id
    WHERE st.parent_track_id IN (:trackIds)
    AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    ORDER BY t.name ASC
""")
    /**
     * DISTINCT removes tags reached through more than one source track or edge. Edges with any
     * status other than the three listed are ignored.
     */
    suspend fun getTagsForTracks(trackIds: List<Long>): List<TagEntity>

    /**
     * Batch fetch of tags common to every track in [trackIds], walking the
     * tag graph through source_track_tags. A tag is returned only when it
     * appears in at least one edge for every supplied track; the caller passes
     * the number of distinct selected tracks.
     */
    @Query("""
    SELECT t.* FROM tags t
    INNER JOIN source_track_tags stt
        ON t.tag_source = stt.tag_source
        AND t.source_id = stt.source_id
        AND t.tag_id_at_source = stt.tag_id_at_source
    INNER JOIN source_tracks st
        ON st.id = stt.source_track_id
    WHERE st.parent_track_id IN (:trackIds)
    AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    GROUP BY t.tag_source, t.source_id, t.tag_id_at_source
    HAVING COUNT(DISTINCT st.parent_track_id) = :trackCount
    ORDER BY t.name ASC
""")
    /**
     * For trackIds [1,2] and trackCount 2, a tag on both tracks counts 2 and is kept, while a tag
     * only on track 1 counts 1 and is dropped. Ids that match no source track lower the reachable
     * count, so trackCount must equal the number of distinct ids that are present.
     */
    suspend fun getCommonTagsForTracks(trackIds: List<Long>, trackCount: Int): List<TagEntity>

    /**
     * Runs the statement and reads a single `QueryStats` row.
     */
    @RawQuery
    suspend fun getQueryStatsRaw(query: RoomRawQuery): QueryStats

    /**
     * Counts every row in tracks, whatever its sync state.
     */
    @Query("SELECT COUNT(*) FROM tracks")
    suspend fun countTracks(): Int

    // ── Metadata enrichment helpers ──────────────────────────────────────────
    //
    // Each method is a narrow fill-only UPDATE: a null (or empty) target column
    // is set; a populated target is preserved.

    /**
     * Fill-only release-date + record-label enrichment on a single track.
     * Only writes columns whose value is currently null; never
     * overwrites a populated field. Returns the number of rows touched
     * (0 for a no-op, 1 for a write).
     */
    @Query("""
        UPDATE tracks SET
            release_date = CASE
                WHEN :releaseDate IS NOT NULL AND (release_date IS NULL) THEN :releaseDate
                ELSE release_date
            END,
            label = CASE
                WHEN :recordLabel IS NOT NULL AND :recordLabel != '' AND (label IS NULL OR label = '') THEN :recordLabel
                ELSE label
            END
        WHERE track_id = :trackId
          AND (
            (:releaseDate IS NOT NULL AND release_date IS NULL)
            OR (:recordLabel IS NOT NULL AND :recordLabel != '' AND (label IS NULL OR label = ''))
          )
    """)
    /**
     * The WHERE repeats the CASE conditions, so a row that would not change is not counted. For
     * example, with releaseDate set, release_date null and label already "X", only the date is
     * written and the result is 1. An empty release_date counts as populated, while an empty label
     * counts as missing.
     */
    suspend fun enrichTrackMetadata(
        trackId: Long,
        releaseDate: String?,
        recordLabel: String?,
    ): Int

    /**
     * Fill-only BPM + key on a single track. Returns the number of rows touched.
     */
    @Query("""
        UPDATE tracks SET
            bpm = CASE
                WHEN :bpm IS NOT NULL AND bpm IS NULL THEN :bpm
                ELSE bpm
            END,
            key_note = CASE
                WHEN :key IS NOT NULL AND :key != '' AND (key_note IS NULL OR key_note = '') THEN :key
                ELSE key_note
            END
        WHERE track_id = :trackId
          AND (
            (:bpm IS NOT NULL AND bpm IS NULL)
            OR (:key IS NOT NULL AND :key != '' AND (key_note IS NULL OR key_note = ''))
          )
    """)
    /**
     * Only a NULL bpm is treated as missing, so a stored 0 is kept. A key_note that is NULL or
     * empty is filled, but an empty incoming key is ignored.
     */
    suspend fun fillMissingBpmKey(
        trackId: Long,
        bpm: Float?,
        key: String?,
    ): Int

    /**
     * Sets the cover image only when the track has none yet.
     */
    @Query("""
        UPDATE tracks
        SET track_cover_image_id = :imageId
        WHERE track_id = :trackId
          AND track_cover_image_id IS NULL
    """)
    /**
     * Returns 0 when the track already has a cover image or no track has that id.
     */
    suspend fun fillMissingCoverImageId(trackId: Long, imageId: Long): Int

    /**
     * Fills a missing BPM or key on the track from the first attached
     * ``source_tracks`` row that has one.
     */
    @Query("""
        UPDATE tracks
        SET bpm = CASE
                WHEN bpm IS NULL THEN (
                    SELECT st.bpm
                    FROM source_tracks st
                    WHERE st.parent_track_id = tracks.track_id
                      AND st.bpm IS NOT NULL
                    ORDER BY st.id ASC
                    LIMIT 1
                )
                ELSE bpm
            END,
            key_note = CASE
                WHEN key_note IS NULL OR key_note = '' THEN (
                    SELECT st.key_note
                    FROM source_tracks st
                    WHERE st.parent_track_id = tracks.track_id
                      AND st.key_note IS NOT NULL
                      AND st.key_note != ''
                    ORDER BY st.id ASC
                    LIMIT 1
                )
                ELSE key_note
            END
        WHERE track_id = :trackId
          AND (
            (
                bpm IS NULL
                AND EXISTS (
                    SELECT 1
                    FROM source_tracks st
                    WHERE st.parent_track_id = tracks.track_id
                      AND st.bpm IS NOT NULL
                )
            )
            OR (
                (key_note IS NULL OR key_note = '')
                AND EXISTS (
                    SELECT 1
                    FROM source_tracks st
                    WHERE st.parent_track_id = tracks.track_id
                      AND st.key_note IS NOT NULL
                      AND st.key_note != ''
                )
            )
          )
    """)
    /**
     * Each column takes its value from the source track with the lowest id that has a usable
     * value. The EXISTS guards limit the update to rows where some source track can fill an empty
     * column, so the returned count reflects actual fills.
     */
    suspend fun refreshMissingAudioAnalysisDisplay(trackId: Long): Int

    /**
     * Candidate rows for title/artist overlap matching via LIKE.
     */
    @RawQuery
    suspend fun getEntanglementCandidateRows(query: RoomRawQuery): List<TrackIdRow>

    /** Persisted title and artist norms per track. */
    @Query("""
        SELECT t.track_id AS track_id, t.title_norm AS title_norm, COALESCE(ta.artist_name_norm, '') AS artist_norm
        FROM tracks t
        LEFT JOIN track_artists ta ON t.track_id = ta.track_id
        ORDER BY t.track_id
    """)
    /**
     * The LEFT JOIN yields one row per track-artist pair, and a track with no artists gets a
     * single row with artist_norm ''. Ordering by track_id keeps the rows of each track adjacent.
     */
    suspend fun getEntanglementCandidateNorms(): List<EntanglementCandidateNormRow>

    /**
     * True if any track title or track_artist name exists without a persisted norm.
     */
    @Query("""
        SELECT EXISTS(SELECT 1 FROM tracks WHERE title_norm = '' AND title != '')
            OR EXISTS(SELECT 1 FROM track_artists WHERE artist_name_norm = '' AND artist_name != '')
    """)
    /**
     * A norm counts as unpersisted only when it is empty while its source text is not; a blank
     * title with a blank norm does not count.
     */
    suspend fun hasUnpersistedEntanglementNorms(): Boolean

    /**
     * Candidate search runs both passes and merges them. The indexed pass covers rows that have
     * persisted norms, and the fallback covers rows that do not.
     */
    suspend fun getEntanglementCandidates(
        excludeTrackId: Long,
        normalisedTitle: String,
        normalisedArtistNames: List<String>,
    ): List<Long> {
        // For example, [" a ", "", "a"] becomes ["a"], so no clause is built for an empty name and
        // no name gets two clauses.
        val sanitisedArtists = normalisedArtistNames
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // With nothing to match on, both passes would build no clauses, so this returns early
        // without touching the database.
        if (normalisedTitle.isBlank() && sanitisedArtists.isEmpty()) return emptyList()

        // The two passes run one after the other on the caller's coroutine, each as its own query.
        val indexed = runEntanglementCandidatesIndexed(excludeTrackId, normalisedTitle, sanitisedArtists)
        val fallback = runEntanglementCandidatesFallback(excludeTrackId, normalisedTitle, sanitisedArtists)
        // These shortcuts return one list unchanged when the other list is empty.
        if (fallback.isEmpty()) return indexed
        if (indexed.isEmpty()) return fallback
        // distinct keeps the first occurrence, so indexed hits come first, followed by
        // fallback-only hits.
        return (indexed + fallback).distinct()
    }

    // Matches against the persisted norm columns.
    suspend fun runEntanglementCandidatesIndexed(
        excludeTrackId: Long,
        normalisedTitle: String,
        sanitisedArtists: List<String>,
    ): List<Long> {
        // args must follow the `?` order of the SQL: excludeTrackId comes first for `t.track_id !=
        // ?`, then three values for each clause in the order the clauses are added.
        val clauses = ArrayList<String>()
        val args = mutableListOf<Any>(excludeTrackId)
        if (normalisedTitle.isNotBlank()) {
            // Three-way match: the stored norm equals the input, contains the input, or is
            // contained in it. For input "love song" and stored "love", the third branch matches.
            // The `!= ''` guard is needed because an empty norm would make `? LIKE '%%'` match
            // every row.
            clauses.add(
                "(t.title_norm != '' AND (t.title_norm = ? OR t.title_norm LIKE '%' || ? || '%' " +
                    "OR ? LIKE '%' || t.title_norm || '%'))",
            )
            // One value for each of the clause's three placeholders.
            repeat(3) { args.add(normalisedTitle) }
        }
        for (artist in sanitisedArtists) {
            // COALESCE turns the NULL that a track with no artist row gets from the LEFT JOIN into
            // '', so the guard rejects such rows instead of letting NULL leak into LIKE.
            clauses.add(
                "(COALESCE(ta.artist_name_norm, '') != '' " +
                    "AND (ta.artist_name_norm = ? OR ta.artist_name_norm LIKE '%' || ? || '%' " +
                    "OR ? LIKE '%' || ta.artist_name_norm || '%'))",
            )
            // One value for each of the three placeholders in this artist's clause.
            repeat(3) { args.add(artist) }
        }
        // With no clauses, the WHERE would end in an empty `()`, which is invalid SQL, so return
        // early.
        if (clauses.isEmpty()) return emptyList()
        // DISTINCT is needed because the artist join produces one row per artist, and a track can
        // match on several of them.
        val sql = """
            SELECT DISTINCT t.track_id AS track_id
            FROM tracks t
            LEFT JOIN track_artists ta ON t.track_id = ta.track_id
            WHERE t.track_id != ?
              AND (${clauses.joinToString(" OR ")})
        """.trimIndent()
        // The arguments are handed to bindTypedArgs in list order, which has to match the
        // placeholder order described above.
        val query = RoomRawQuery(sql) { statement ->
            statement.bindTypedArgs(args)
        }
        // Only the track ids are kept; the caller receives no information about which clause
        // matched.
        return getEntanglementCandidateRows(query).map { it.trackId }
    }

    // Normalises in SQLite for rows whose title or artist norm is not persisted yet.
    suspend fun runEntanglementCandidatesFallback(
        excludeTrackId: Long,
        normalisedTitle: String,
        sanitisedArtists: List<String>,
    ): List<Long> {
        // Same argument layout as the indexed pass: excludeTrackId first, then three values per
        // clause.
        val clauses = ArrayList<String>()
        // The first value binds the `?` inside the CTE, which comes before every clause
        // placeholder in the SQL text.
        val args = mutableListOf<Any>(excludeTrackId)
        if (normalisedTitle.isNotBlank()) {
            // Here title_norm is the value computed in SQL by the CTE, not the stored column. The
            // `persisted_title_norm = ''` guard limits this clause to rows that the indexed pass
            // cannot match on title.
            clauses.add(
                "(persisted_title_norm = '' AND title_norm != '' " +
                    "AND (title_norm = ? OR title_norm LIKE '%' || ? || '%' " +
                    "OR ? LIKE '%' || title_norm || '%'))",
            )
            // One value for each of the three placeholders in the title clause.
            repeat(3) { args.add(normalisedTitle) }
        }
        for (artist in sanitisedArtists) {
            // A row that has a persisted title norm but an empty artist norm passes the CTE
            // filter, yet can only match here on its artist. Its title is handled by the indexed
            // pass.
            clauses.add(
                "(persisted_artist_norm = '' AND artist_norm != '' " +
                    "AND (artist_norm = ? OR artist_norm LIKE '%' || ? || '%' " +
                    "OR ? LIKE '%' || artist_norm || '%'))",
            )
            // One value for each of the three placeholders in this artist's clause.
            repeat(3) { args.add(artist) }
        }
        // Without clauses the outer WHERE would be empty, which is invalid SQL.
        if (clauses.isEmpty()) return emptyList()
        // The CTE keeps only rows missing at least one persisted norm, so the long normalisation
        // expression is evaluated just for those rows. The clauses then test the computed values.
        val sql = """
            WITH normalised_candidates AS (
                SELECT
                    t.track_id AS track_id,
                    t.title_norm AS persisted_title_norm,
                    COALESCE(ta.artist_name_norm, '') AS persisted_artist_norm,
                    ${sqliteNormaliseExpression("t.title")} AS title_norm,
                    ${sqliteNormaliseExpression("ta.artist_name")} AS artist_norm
                FROM tracks t
                LEFT JOIN track_artists ta ON t.track_id = ta.track_id
                WHERE t.track_id != ?
                  AND (t.title_norm = '' OR COALESCE(ta.artist_name_norm, '') = '')
            )
            SELECT DISTINCT track_id
            FROM normalised_candidates
            WHERE ${clauses.joinToString(" OR ")}
        """.trimIndent()
        // The arguments are bound in list order: the CTE's excludeTrackId first, then the clause
        // values.
        val query = RoomRawQuery(sql) { statement ->
            statement.bindTypedArgs(args)
        }
        // The caller merges these ids with the indexed results and removes duplicates.
        return getEntanglementCandidateRows(query).map { it.trackId }
    }

    /**
     * Each EXISTS stops at its first matching row. A bpm, star_rating or color_id of 0 counts as
     * absent. One source type appears in both the first and third source lists, so a track of that
     * type sets both of those flags.
     */
    @Query("""
        SELECT
            EXISTS(SELECT 1 FROM tracks WHERE bpm IS NOT NULL AND bpm > 0) AS has_bpm,
            EXISTS(SELECT 1 FROM tracks WHERE key_note IS NOT NULL AND key_note != '') AS has_key,
            EXISTS(SELECT 1 FROM tracks WHERE star_rating IS NOT NULL AND star_rating > 0) AS has_star_rating,
            EXISTS(SELECT 1 FROM tracks WHERE color_id IS NOT NULL AND color_id != 0) AS has_color,
            EXISTS(
                SELECT 1 FROM source_tracks
                WHERE source_type IN ('Rekordbox','RekordboxFile','RekordboxSoundcloud','RekordboxTidal','RekordboxBeatport','RekordboxBeatsource')
            ) AS has_rekordbox_tracks,
            EXISTS(
                SELECT 1 FROM source_tracks
                WHERE source_type IN ('LocalFolder','ExternalHarddrive','USB','CD','ITunesFile')
            ) AS has_non_rekordbox_file_tracks,
            EXISTS(
                SELECT 1 FROM source_tracks
                WHERE source_type IN ('LocalFolder','ExternalHarddrive','USB','CD','RekordboxFile','ITunesFile')
            ) AS has_file_tracks,
            EXISTS(
                SELECT 1 FROM source_track_tags
                WHERE tag_source = 'Bandcamp' AND tag_id_at_source = 'Collection'
                  AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
            ) AS has_bandcamp_collection_tracks
        """)
    /**
     * Reads a single row of flags, so the query must always return exactly one row, which it does
     * because it has no FROM clause.
     */
    suspend fun getTrackAttributePresence(): TrackAttributePresenceRow

    /**
     * The LEFT JOIN takes the playlist position from the same tag, if there is one. The ORDER BY
     * lists positioned tracks first by position, then unpositioned ones by title, and uses title
     * to break ties.
     */
    @Query("""
        SELECT DISTINCT tracks.*
        FROM tracks
        INNER JOIN source_tracks st ON tracks.track_id = st.parent_track_id
        INNER JOIN source_track_tags stt ON st.id = stt.source_track_id
        LEFT JOIN source_track_playlist_positions stpp ON st.id = stpp.source_track_id
            AND stpp.tag_source = :tagSource
            AND stpp.source_id = :sourceId
            AND stpp.tag_id_at_source = :tagIdAtSource
            AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        WHERE stt.tag_source = :tagSource
            AND stt.source_id = :sourceId
            AND stt.tag_id_at_source = :tagIdAtSource
            AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY CASE WHEN stpp.position IS NULL THEN 1 ELSE 0 END, stpp.position ASC, tracks.title ASC
    """)
    /**
     * Returns the tracks of one tag, identified by its three-part key and counting only edges with
     * the three live statuses.
     */
    suspend fun getTracksByTag(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    ): List<TrackEntity>

    /**
     * Uses the same SQL as getTracksByTag, so a change to one query should be made to both.
     */
    @Query("""
        SELECT DISTINCT tracks.*
        FROM tracks
        INNER JOIN source_tracks st ON tracks.track_id = st.parent_track_id
        INNER JOIN source_track_tags stt ON st.id = stt.source_track_id
        LEFT JOIN source_track_playlist_positions stpp ON st.id = stpp.source_track_id
            AND stpp.tag_source = :tagSource
            AND stpp.source_id = :sourceId
            AND stpp.tag_id_at_source = :tagIdAtSource
            AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        WHERE stt.tag_source = :tagSource
            AND stt.source_id = :sourceId
            AND stt.tag_id_at_source = :tagIdAtSource
            AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY CASE WHEN stpp.position IS NULL THEN 1 ELSE 0 END, stpp.position ASC, tracks.title ASC
    """)
    /**
     * Unlike getTracksByTag, this emits again whenever any table it reads changes.
     */
    fun observeTracksByTag(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    ): Flow<List<TrackEntity>>

    /**
     * DISTINCT collapses the edges that several source tracks of one track have in the same tag
     * into a single row.
     */
    @Query("""
        SELECT DISTINCT stt.tag_source, stt.source_id, stt.tag_id_at_source, tracks.track_id
        FROM tracks
        INNER JOIN source_tracks st ON tracks.track_id = st.parent_track_id
        INNER JOIN source_track_tags stt ON st.id = stt.source_track_id
        WHERE stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    /**
     * Returns one row per (tag, track) pair across all live edges, with no ordering.
     */
    suspend fun getTagMembershipTrackIds(): List<TagMembershipTrackRow>
}

/**
 * Build a SQL expression that normalises a column for text comparison:
 * accented characters are folded to ASCII, common punctuation becomes spaces,
 * and the result is space-collapsed, trimmed and lowercased.
 */
private fun sqliteNormaliseExpression(column: String): String {
    // 1) COALESCE + accented character REPLACE chains
    val marks: String = run {
        // COALESCE turns a NULL column, such as a missing artist from a LEFT JOIN, into '' so the
        // result is never NULL.
        val expr = "COALESCE($column, '')"
        // Each pair maps a single accented letter to its ASCII letter. SQLite's built-in LOWER
        // folds only ASCII letters, so accented letters are mapped before it runs.
        val diacs: List<Pair<String, String>> = listOf(
            "À" to "A", "Á" to "A", "Â" to "A", "Ã" to "A", "Ä" to "A", "Å" to "A",
            "à" to "a", "á" to "a", "â" to "a", "ã" to "a", "ä" to "a", "å" to "a",
            "È" to "E", "É" to "E", "Ê" to "E", "Ë" to "E",
            "è" to "e", "é" to "e", "ê" to "e", "ë" to "e",
            "Ì" to "I", "Í" to "I", "Î" to "I", "Ï" to "I",
            "ì" to "i", "í" to "i", "î" to "i", "ï" to "i",
            "Ò" to "O", "Ó" to "O", "Ô" to "O", "Õ" to "O", "Ö" to "O", "Ø" to "O",
            "ò" to "o", "ó" to "o", "ô" to "o", "õ" to "o", "ö" to "o", "ø" to "o",
            "Ù" to "U", "Ú" to "U", "Û" to "U", "Ü" to "U",
            "ù" to "u", "ú" to "u", "û" to "u", "ü" to "u",
            "Ý" to "Y", "ý" to "y", "ÿ" to "y",
            "Ñ" to "N", "ñ" to "n", "Ç" to "C", "ç" to "c",
            "Ð" to "D", "ð" to "d", "Þ" to "T", "þ" to "t", "ß" to "s",
            "Ć" to "C", "ć" to "c", "Č" to "C", "č" to "c",
            "Š" to "S", "š" to "s", "Ž" to "Z", "ž" to "z",
            "Ř" to "R", "ř" to "r", "Ě" to "E", "ě" to "e",
            "Ů" to "U", "ů" to "u",
        )
        // The fold wraps the expression outward, so the first pair is applied first. Two pairs
        // give REPLACE(REPLACE(COALESCE(c, ''), 'À', 'A'), 'Á', 'A'). The SQL string grows by one
        // REPLACE per pair.
        diacs.fold(expr) { acc, (from, to) ->
            "REPLACE($acc, ${sqlStringLiteral(from)}, ${sqlStringLiteral(to)})"
        }
    }

    // 2) Strip common punctuation → replace with space
    val punct = listOf("(", ")", "[", "]", "-", ",", ":", ".", "!", "?", "'", "\"", "&", "/")
    // Each listed character becomes a space. The returned expression then replaces double spaces
    // three times, so a run of 8 spaces goes 8→4→2→1, while a run of 9 ends with 2 spaces. After
    // that it trims and lowercases.
    val stripped = punct.fold(marks) { acc, ch ->
        "REPLACE($acc, ${sqlStringLiteral(ch)}, ' ')"
    }

    // 3) TRIM + collapse spaces + LOWER
    return "LOWER(TRIM(REPLACE(REPLACE(REPLACE($stripped, '  ', ' '), '  ', ' '), '  ', ' ')))"
}

/**
 * Doubles each single quote so that the value stays inside the literal; the apostrophe becomes
 * `''''`.
 */
private fun sqlStringLiteral(value: String): String =
    "'" + value.replace("'", "''") + "'"
