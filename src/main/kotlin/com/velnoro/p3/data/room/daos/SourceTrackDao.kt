package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction
import androidx.room3.Update
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.LocalObservationSubjectRow
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.platform.spotify.api.AuthApiUtils
import kotlinx.coroutines.flow.Flow
import kotlin.time.Instant

@Dao
interface SourceTrackDao {

    // ── Insert / Update ──────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: SourceTrackEntity): Long

    /**
     * With IGNORE, a row skipped because of a conflict gets -1 in the returned list. Positions
     * match the input order.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(entities: List<SourceTrackEntity>): List<Long>

    /**
     * Matches by primary key. A row that is not in the table is left unchanged and nothing is
     * inserted.
     */
    @Update
    suspend fun update(entity: SourceTrackEntity)
    // ── Queries ──────────────────────────────────────────────────

    @Query("SELECT * FROM source_tracks WHERE id = :id")
    suspend fun getById(id: Long): SourceTrackEntity?

    @Query("SELECT * FROM source_tracks WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<SourceTrackEntity>

    /**
     * Returns one row per existing id. The subject id may be null.
     */
    @Query(
        "SELECT id, local_observation_subject_id FROM source_tracks " +
            "WHERE id IN (:sourceTrackIds)",
    )
    suspend fun getLocalObservationSubjectRows(
        sourceTrackIds: List<Long>,
    ): List<LocalObservationSubjectRow>

    /**
     * The IS NULL guard makes the first assignment stick. A later call with another id changes
     * nothing.
     */
    @Query(
        """
        UPDATE source_tracks
        SET local_observation_subject_id = :localObservationSubjectId
        WHERE id = :sourceTrackId AND local_observation_subject_id IS NULL
        """,
    )
    /**
     * Returns the number of rows changed. This is 0 when the row already has a subject id or the
     * row id does not exist.
     */
    suspend fun setLocalObservationSubjectIdIfAbsent(
        sourceTrackId: Long,
        localObservationSubjectId: String,
    ): Int

    /** Assigns a new subject id to rows that have none, then returns the ids of all given rows. */
    @Transaction
    suspend fun getOrCreateLocalObservationSubjectIds(
        sourceTrackIds: List<Long>,
    ): Map<Long, String> {
        // Duplicate ids collapse here, so the returned map has one entry per distinct id. An empty
        // input returns before either query runs.
        val ids = sourceTrackIds.distinct()
        if (ids.isEmpty()) return emptyMap()
        // Ids with no row in source_tracks produce no row here, so they never appear in the result
        // map.
        getLocalObservationSubjectRows(ids).forEach { row ->
            if (row.localObservationSubjectId == null) {
                // Each missing row gets its own fresh UUID. The IS NULL guard in the update keeps
                // any value already stored, so an existing id is never replaced.
                setLocalObservationSubjectIdIfAbsent(row.id, AuthApiUtils.newUuid())
            }
        }
        // This re-reads the rows instead of trusting the generated UUIDs, so the map holds what is
        // actually stored. mapNotNull drops any row whose id is still null.
        return getLocalObservationSubjectRows(ids)
            .mapNotNull { row ->
                row.localObservationSubjectId?.let { subjectId -> row.id to subjectId }
            }
            .toMap()
    }

    /** All source tracks for a given parent track. */
    @Query("SELECT * FROM source_tracks WHERE parent_track_id = :parentTrackId")
    suspend fun getByParentTrackId(parentTrackId: Long): List<SourceTrackEntity>

    /** Reactive observation of source tracks for a parent track. */
    @Query("SELECT * FROM source_tracks WHERE parent_track_id = :parentTrackId")
    fun observeByParentTrackId(parentTrackId: Long): Flow<List<SourceTrackEntity>>

    /**
     * Each list element becomes a bind argument, so list size is bounded by SQLite's variable
     * limit.
     */
    @Query("SELECT * FROM source_tracks WHERE parent_track_id IN (:parentTrackIds)")
    suspend fun getByParentTrackIds(parentTrackIds: List<Long>): List<SourceTrackEntity>

    /** All tracks from a given source instance. */
    @Query("SELECT * FROM source_tracks WHERE source_id = :sourceId")
    suspend fun getBySourceId(sourceId: Long): List<SourceTrackEntity>

    /** Count tracks from a given source instance. */
    @Query("SELECT COUNT(*) FROM source_tracks WHERE source_id = :sourceId")
    suspend fun countBySourceId(sourceId: Long): Int

    /** Lightweight list of id_at_source values for a source. */
    @Query("SELECT id_at_source FROM source_tracks WHERE source_id = :sourceId")
    suspend fun getIdsAtSourceBySourceId(sourceId: Long): List<String>

    /**
     * Keyset-paginated tracks for a given source, ordered by id.
     */
    @Query("SELECT * FROM source_tracks WHERE source_id = :sourceId AND id > :afterId ORDER BY id ASC LIMIT :limit")
    suspend fun getBySourceIdAfter(sourceId: Long, afterId: Long, limit: Int): List<SourceTrackEntity>

    /** All source tracks, ordered by id. */
    @Query("SELECT * FROM source_tracks ORDER BY id ASC")
    suspend fun getAll(): List<SourceTrackEntity>

    /** Offset-paginated source tracks for collection backup. */
    @Query("SELECT * FROM source_tracks ORDER BY id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceTrackEntity>

    /**
     * Looks up by SQLite's rowid rather than the id column. There is no ORDER BY, so result order
     * is not guaranteed.
     */
    @Query("SELECT * FROM source_tracks WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceTrackEntity>

    /**
     * Returns Long, unlike the per-source counts, which return Int.
     */
    @Query("SELECT COUNT(*) FROM source_tracks")
    suspend fun countAll(): Long

    /** Exact identity lookup by source type and source ID. */
    @Query("""
        SELECT * FROM source_tracks
        WHERE source_type = :sourceType
          AND id_at_source = :idAtSource
        LIMIT 1
    """)
    /**
     * Not scoped to source_id. If several instances of one type share an id_at_source, LIMIT 1
     * with no ORDER BY returns any one of them.
     */
    suspend fun getByIdAtSource(sourceType: SourceTypeEntity, idAtSource: String): SourceTrackEntity?

    /** Identity lookup scoped to a source instance. */
    @Query("""
        SELECT * FROM source_tracks
        WHERE source_type = :sourceType
          AND source_id = :sourceId
          AND id_at_source = :idAtSource
        LIMIT 1
    """)
    /**
     * Matches the full natural key: type, instance and id_at_source.
     */
    suspend fun getBySourceAndIdAtSource(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String): SourceTrackEntity?

    /** Batch exact identity lookup within a source instance. */
    @Query("""
        SELECT * FROM source_tracks
        WHERE source_type = :sourceType
          AND source_id = :sourceId
          AND id_at_source IN (:idsAtSource)
        ORDER BY id ASC
    """)
    /**
     * Ids with no row are simply absent. Results follow id order, not the order of idsAtSource.
     */
    suspend fun getBySourceAndIdsAtSource(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        idsAtSource: List<String>,
    ): List<SourceTrackEntity>

    /** Remove a single source_track. */
    @Query("DELETE FROM source_tracks WHERE id = :id")
    suspend fun deleteById(id: Long)

    /** Update the idAtSource for a single row (preserving the rest of the row). */
    @Query("UPDATE source_tracks SET id_at_source = :idAtSource WHERE id = :id")
    suspend fun updateIdAtSource(id: Long, idAtSource: String)

    /** Bandcamp rows whose id_at_source is blank or non-numeric. */
    @Query("SELECT * FROM source_tracks WHERE source_type = 'Bandcamp' AND (id_at_source = '' OR id_at_source GLOB '*[^0-9]*')")
    suspend fun getBandcampCopiesWithLegacyIds(): List<SourceTrackEntity>

    /**
     * Only Bandcamp rows whose id_at_source is non-empty and all digits, which is the complement
     * of getBandcampCopiesWithLegacyIds. The inner join drops tracks with no 'url' metadata. A
     * track with several 'url' rows appears once per row.
     */
    @Query("""
        SELECT st.id AS sourceTrackId, st.source_id AS sourceId, st.id_at_source AS idAtSource,
            st.parent_track_id AS parentTrackId, m.meta_value AS url
        FROM source_tracks st
        JOIN entity_metadata m ON m.entity_type = 'Track' AND m.source = st.source_type
            AND m.source_id = st.source_id AND m.entity_id = st.id_at_source AND m.meta_key = 'url'
        WHERE st.source_type = 'Bandcamp' AND st.source_id IN (:sourceIds)
            AND st.id_at_source <> '' AND st.id_at_source NOT GLOB '*[^0-9]*'
        """)
    /**
     * Returns one row per matching Bandcamp track and metadata url pair.
     */
    suspend fun getBandcampCopyUrls(sourceIds: List<Long>): List<BandcampCopyUrlRow>

    /** Remove a single row by source type, source instance and id_at_source. */
    @Query("DELETE FROM source_tracks WHERE source_type = :sourceType AND source_id = :sourceId AND id_at_source = :idAtSource")
    suspend fun deleteBySourceAndIdAtSource(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String)

    // ── Delete ───────────────────────────────────────────────────

    /** Deletes all source tracks of a parent track. */
    @Query("DELETE FROM source_tracks WHERE parent_track_id = :parentTrackId")
    suspend fun deleteByParentTrackId(parentTrackId: Long)

    // ── Reparent ─────────────────────────────────────────────────

    @Query("UPDATE source_tracks SET parent_track_id = :toParentId WHERE parent_track_id = :fromParentId")
    suspend fun reparent(fromParentId: Long, toParentId: Long)

    /** Reparent a single source track to a different parent. */
    @Query("UPDATE source_tracks SET parent_track_id = :newParentId WHERE id = :id")
    suspend fun reparentSingle(id: Long, newParentId: Long)

    // ── Album association ────────────────────────────────────────

    /** Set album_id on a source_track found by its natural key. */
    @Query("""
        UPDATE source_tracks
        SET album_id = :albumId
        WHERE source_type = :sourceType
          AND source_id = :sourceId
          AND id_at_source = :idAtSource
    """)
    /**
     * Passing null for albumId clears the association, the same as clearAlbumId. A key that
     * matches no row is a silent no-op.
     */
    suspend fun updateAlbumId(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
        albumId: Long?,
    )

    /** Clear album ownership for a source_track found by its natural key. */
    @Query("""
        UPDATE source_tracks
        SET album_id = NULL
        WHERE source_type = :sourceType
          AND source_id = :sourceId
          AND id_at_source = :idAtSource
    """)
    suspend fun clearAlbumId(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
    )

    // ── Cover image ──────────────────────────────────────────────

    /** Set or clear the track cover image reference. */
    @Query("""
        UPDATE source_tracks
        SET track_cover_image_id = :imageId
        WHERE source_type = :sourceType
          AND source_id = :sourceId
          AND id_at_source = :idAtSource
    """)
    /**
     * A null imageId clears the reference. A key that matches no row changes nothing.
     */
    suspend fun updateTrackCoverImageId(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
        imageId: Long?,
    )

    /**
     * Backfill the cover image reference for copies of a parent that lack one,
     * skipping Tangle rows. Only updates rows with a null track_cover_image_id —
     * never overwrites.
     */
    @Query("""
        UPDATE source_tracks
        SET track_cover_image_id = :imageId
        WHERE parent_track_id = :parentTrackId
          AND track_cover_image_id IS NULL
          AND source_type != 'Tangle'
    """)
    /**
     * Skips Tangle rows and rows that already have a cover, so existing covers always survive.
     */
    suspend fun fillMissingTrackCoverImageId(
        parentTrackId: Long,
        imageId: Long,
    )

    /**
     * Backfill the cover image reference only for Spotify and SpotifyCsv copies
     * of a parent that lack one. Never overwrites.
     */
    @Query("""
        UPDATE source_tracks
        SET track_cover_image_id = :imageId
        WHERE parent_track_id = :parentTrackId
          AND track_cover_image_id IS NULL
          AND source_type IN ('Spotify', 'SpotifyCsv')
    """)
    /**
     * Narrower than fillMissingTrackCoverImageId: only Spotify and SpotifyCsv copies are filled.
     */
    suspend fun fillMissingSpotifyCatalogCoverImageId(
        parentTrackId: Long,
        imageId: Long,
    )

    // ── Album ID query ───────────────────────────────────────────

    /** All distinct album_id values among source_tracks for a given parent track. */
    @Query("SELECT DISTINCT album_id FROM source_tracks WHERE parent_track_id = :parentTrackId AND album_id IS NOT NULL")
    suspend fun getAlbumIdsForParentTrack(parentTrackId: Long): List<Long>

    /** All distinct album_id values among source_tracks for any of the given parent tracks. */
    @Query("SELECT DISTINCT album_id FROM source_tracks WHERE parent_track_id IN (:parentTrackIds) AND album_id IS NOT NULL")
    suspend fun getAlbumIdsForParentTracks(parentTrackIds: List<Long>): List<Long>

    @Query(
        """
        SELECT DISTINCT parent_track_id
        FROM source_tracks
        WHERE parent_track_id IN (:parentTrackIds)
          AND source_type = :sourceType
          AND source_id = :sourceId
          AND album_id = :albumId
    """,
    )
    /**
     * Returns the subset of parentTrackIds that have a copy from this source instance on the given
     * album.
     */
    suspend fun getParentTrackIdsForSourceAlbum(
        parentTrackIds: List<Long>,
        sourceType: SourceTypeEntity,
        sourceId: Long,
        albumId: Long,
    ): List<Long>

    /** Replace album_id on all source_tracks that point to any of the given parents and albums. */
    @Query("UPDATE source_tracks SET album_id = :albumId WHERE parent_track_id IN (:parentTrackIds) AND album_id IN (:fromAlbumIds)")
    suspend fun reassignAlbumIds(
        parentTrackIds: List<Long>,
        fromAlbumIds: List<Long>,
        albumId: Long,
    )

    /** Move all source_tracks of one album to another album. */
    @Query("UPDATE source_tracks SET album_id = :toAlbumId WHERE album_id = :fromAlbumId")
    suspend fun reassignAlbumId(fromAlbumId: Long, toAlbumId: Long)

    // ── Tangle queries ───────────────────────────────────────────

    /**
     * All id_at_source values among source_tracks of the given companion source types.
     */
    @Query("""
        SELECT id_at_source FROM source_tracks
        WHERE source_type IN (:companionTypes)
    """)
    /**
     * No DISTINCT, so a value shared by several rows is returned more than once.
     */
    suspend fun getCompanionStreamingUris(companionTypes: List<SourceTypeEntity>): List<String>

    // ── Source instance queries ──────────────────────────────────

    /** Distinct parent track IDs for a source instance. */
    @Query("SELECT DISTINCT parent_track_id FROM source_tracks WHERE source_id = :sourceId")
    suspend fun getParentTrackIdsBySourceId(sourceId: Long): List<Long>

    /**
     * Parent track IDs that have any source_track from this instance whose
     * id_at_source starts with [pathPrefix].
     */
    @Query("SELECT DISTINCT parent_track_id FROM source_tracks WHERE source_id = :sourceId AND substr(id_at_source, 1, length(:pathPrefix)) = :pathPrefix")
    suspend fun getParentTrackIdsBySourceIdAndPath(sourceId: Long, pathPrefix: String): List<Long>

    /**
     * Count distinct parent tracks for a source type and instance.
     */
    @Query("SELECT COUNT(DISTINCT parent_track_id) FROM source_tracks WHERE source_type = :sourceType AND source_id = :sourceId")
    suspend fun countTracksBySourceAndInstance(sourceType: SourceTypeEntity, sourceId: Long): Int

    /**
     * True if any source_track exists for the given source type and instance.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM source_tracks WHERE source_type = :sourceType AND source_id = :sourceId)")
    suspend fun hasTracksBySourceAndInstance(sourceType: SourceTypeEntity, sourceId: Long): Boolean

    /** Set updated_at on a source_track found by its natural key. */
    @Query("""
        UPDATE source_tracks
        SET updated_at = :updatedAt
        WHERE source_type = :sourceType AND source_id = :sourceId AND id_at_source = :idAtSource
        """)
    /**
     * A natural key that matches no row is a no-op.
     */
    suspend fun touchUpdatedAt(sourceType: SourceTypeEntity, sourceId: Long, idAtSource: String, updatedAt: Instant)

    /**
     * Selects copies whose parent lacks BPM or a key, where the copy lacks that same field too.
     * NULL and '' both count as a missing key. Example: parent bpm NULL with key 'Am' matches a
     * copy with bpm NULL, but not a copy with bpm 120. Rows must also have a non-empty audio URL
     * in metadata. A null sourceId matches every instance. Ordering keeps each parent's copies
     * together.
     */
    @Query(
        """
        SELECT
            t.track_id AS parentTrackId,
            t.bpm AS parentBpm,
            t.key_note AS parentKey,
            st.id AS sourceTrackId,
            st.id_at_source AS idAtSource,
            st.bpm AS sourceBpm,
            st.key_note AS sourceKey,
            em.meta_value AS audioUrl
        FROM source_tracks st
        JOIN tracks t ON t.track_id = st.parent_track_id
        JOIN entity_metadata em
          ON em.entity_id = st.id_at_source
         AND em.entity_type = :entityType
         AND em.source = st.source_type
         AND em.source_id = st.source_id
         AND em.meta_key = :streamingUrlKey
        WHERE st.source_type = :sourceType
          AND (:sourceId IS NULL OR st.source_id = :sourceId)
          AND em.meta_value != ''
          AND (
            t.bpm IS NULL
            OR t.key_note IS NULL
            OR t.key_note = ''
          )
          AND (
            (t.bpm IS NULL AND st.bpm IS NULL)
            OR ((t.key_note IS NULL OR t.key_note = '') AND (st.key_note IS NULL OR st.key_note = ''))
          )
        ORDER BY st.parent_track_id ASC, st.id ASC
    """,
    )
    /**
     * Finds tracks of the given source type missing BPM or key together with the available audio URL.
     */
    suspend fun findEligibleBandcampAudioAnalysisCandidates(
        sourceType: SourceTypeEntity,
        entityType: MetadataEntityType,
        streamingUrlKey: String,
        sourceId: Long? = null,
    ): List<BandcampAudioAnalysisCandidateRow>

    /**
     * Fills missing BPM/key on a single source-track row.
     * Never overwrites existing values.
     */
    @Query(
        """
        UPDATE source_tracks
        SET bpm = CASE
                WHEN :bpm IS NOT NULL AND bpm IS NULL THEN :bpm
                ELSE bpm
            END,
            key_note = CASE
                WHEN :key IS NOT NULL AND :key != '' AND (key_note IS NULL OR key_note = '') THEN :key
                ELSE key_note
            END
        WHERE id = :sourceTrackId
          AND (
            (:bpm IS NOT NULL AND bpm IS NULL)
            OR (:key IS NOT NULL AND :key != '' AND (key_note IS NULL OR key_note = ''))
          )
    """,
    )
    /**
     * Fills only fields that are empty on the row. Example: a row with bpm NULL and key_note 'C',
     * called with 128 and 'Am', ends as 128 and 'C' and returns 1. A blank key argument is
     * ignored. Returns 0 when nothing would change or the id is absent.
     */
    suspend fun fillMissingAudioAnalysis(
        sourceTrackId: Long,
        bpm: Float?,
        key: String?,
    ): Int

    /**
     * Null when no row has this id.
     */
    @Query("SELECT parent_track_id FROM source_tracks WHERE id = :sourceTrackId")
    suspend fun getParentTrackId(sourceTrackId: Long): Long?

    // ── File-path identity ───────────────────────────────────────

    /** Rows of the given source types whose id_at_source equals any of the given path variants. */
    @Query("""
        SELECT parent_track_id AS parentTrackId, id_at_source AS idAtSource
        FROM source_tracks
        WHERE source_type IN (:sourceTypes)
          AND id_at_source IN (:pathVariants)
    """)
    /**
     * Exact string match against each variant. One parent can appear more than once when several
     * variants or types match.
     */
    suspend fun findFileIdentityCandidates(
        sourceTypes: List<SourceTypeEntity>,
        pathVariants: List<String>,
    ): List<FilePathIdentityCandidateRow>

    /**
     * Rows of the given source types whose `id_at_source` equals [idAtSource].
     */
    @Query("""
        SELECT parent_track_id AS parentTrackId, id_at_source AS idAtSource
        FROM source_tracks
        WHERE source_type IN (:sourceTypes)
          AND id_at_source = :idAtSource
    """)
    /**
     * Matches across all the given types. Each matching row yields an entry, so one parent may
     * repeat.
     */
    suspend fun findCatalogIdentityCandidates(
        sourceTypes: List<SourceTypeEntity>,
        idAtSource: String,
    ): List<CatalogIdentityCandidateRow>

    // ── Album enrichment queries ─────────────────────────────────

    /** Find source_tracks of a source instance that have an album with a
     *  non-empty album id at source, where the associated track has an
     *  empty label or missing release date. */
    @Query("""
        SELECT st.id_at_source AS idAtSource, als.album_id_at_source AS albumIdAtSource
        FROM source_tracks st
        JOIN tracks t ON st.parent_track_id = t.track_id
        JOIN album_sources als
          ON als.album_id = st.album_id
         AND als.source_id = st.source_id
         AND als.album_source = st.source_type
        WHERE st.source_id = :sourceId
          AND st.album_id IS NOT NULL
          AND als.album_id_at_source != ''
          AND (t.release_date IS NULL OR t.label IS NULL OR t.label = '')
    """)
    /**
     * A label of NULL or '' both count as missing. The album must have a source mapping with the
     * same instance and type as the track copy.
     */
    suspend fun findTracksNeedingAlbumEnrichment(sourceId: Long): List<SourceTrackAlbumMapping>

    /** Returns all metadata rows for a source instance and entity type,
     *  filtered to the given keys, in one query. */
    @Query("""
        SELECT st.id_at_source AS idAtSource, em.meta_key AS metaKey, em.meta_value AS metaValue
        FROM source_tracks st
        LEFT JOIN entity_metadata em
          ON em.entity_id = st.id_at_source
         AND em.entity_type = :entityType
         AND em.source = st.source_type
         AND em.source_id = st.source_id
         AND em.meta_key IN (:metaKeys)
        WHERE st.source_type = :sourceType
          AND st.source_id = :sourceId
    """)
    /**
     * The LEFT JOIN keeps every track of the source. A track with none of the keys yields one row
     * with null metaKey and metaValue. A track with several keys yields one row per key.
     */
    suspend fun getMetadataValuesForSource(
        sourceType: SourceTypeEntity,
        sourceId: Long,
        entityType: MetadataEntityType,
        metaKeys: Collection<String>,
    ): List<SourceTrackMetadataRow>
}
