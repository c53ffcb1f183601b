/*
 * Streams read-only views of the library as Room Flows: track ids, curation lists, track-to-list
 * memberships, titles with cover images, cover candidates, artists and list names. Lists are keyed
 * by the triple tag_source, source_id, tag_id_at_source, which list, membership and name rows all
 * carry, so a caller can join them. Most queries come in pairs, one picking tags by visibility =
 * 'User' and a Legacy one picking them by tag type, with matching columns.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow

/**
 * SQL literal list spliced into the query text through a const string template; it names the
 * Rekordbox-family companion source types.
 */
private const val REKORDBOX_COMPANION_SOURCE_TYPES =
    "'RekordboxFile', 'RekordboxSoundcloud', 'RekordboxTidal', 'RekordboxBeatport', 'RekordboxBeatsource'"

/**
 * Same list plus 'ITunesFile'; source rows whose type is outside it count as roots when a track's
 * sources are grouped.
 */
private const val COMPANION_SOURCE_TYPES =
    "'RekordboxFile', 'RekordboxSoundcloud', 'RekordboxTidal', 'RekordboxBeatport', 'RekordboxBeatsource', 'ITunesFile'"

@Dao
interface FlowFieldProjectionDao {

    @Query("SELECT track_id FROM tracks ORDER BY track_id")
    fun observeTrackIds(): Flow<List<FlowFieldTrackIdRow>>

    /**
     * User-visible lists, dropping any marked PENDING_DELETION; has_order is read straight from
     * the column.
     */
    @Query("""
        SELECT tag_source, source_id, tag_id_at_source, has_order
        FROM tags
        WHERE visibility = 'User'
          AND status <> 'PENDING_DELETION'
        ORDER BY tag_source, source_id, tag_id_at_source
        """)
    fun observeCurationLists(): Flow<List<FlowFieldListRow>>

    /**
     * Type is matched in both spellings and has_order is derived: 'Playlist' lowers to 'playlist'
     * and gives 1, while 'Tag' or 'tag' gives 0.
     */
    @Query("""
        SELECT
            tag_source,
            source_id,
            tag_id_at_source,
            CASE WHEN LOWER(type) = 'playlist' THEN 1 ELSE 0 END AS has_order
        FROM tags
        WHERE type IN ('Tag', 'tag', 'Playlist', 'playlist')
          AND status <> 'PENDING_DELETION'
        ORDER BY tag_source, source_id, tag_id_at_source
        """)
    fun observeLegacyCurationLists(): Flow<List<FlowFieldListRow>>

    /**
     * Memberships are mapped from source tracks to their parent track, and DISTINCT folds two
     * source tracks of one parent in the same list into one row. The inner join to tags drops
     * lists that are not user-visible or are pending deletion, and only the three listed
     * membership statuses count.
     */
    @Query("""
        SELECT DISTINCT
            st.parent_track_id AS track_id,
            stt.tag_source,
            stt.source_id,
            stt.tag_id_at_source
        FROM source_track_tags stt
        JOIN source_tracks st ON st.id = stt.source_track_id
        JOIN tags t
          ON t.tag_source = stt.tag_source
         AND t.source_id = stt.source_id
         AND t.tag_id_at_source = stt.tag_id_at_source
        WHERE t.visibility = 'User'
          AND t.status <> 'PENDING_DELETION'
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY stt.tag_source, stt.source_id, stt.tag_id_at_source, st.parent_track_id
        """)
    fun observeCurationMemberships(): Flow<List<FlowFieldMembershipRow>>

    /**
     * Legacy twin of the membership query, choosing lists by tag type instead of visibility.
     */
    @Query("""
        SELECT DISTINCT
            st.parent_track_id AS track_id,
            stt.tag_source,
            stt.source_id,
            stt.tag_id_at_source
        FROM source_track_tags stt
        JOIN source_tracks st ON st.id = stt.source_track_id
        JOIN tags t
          ON t.tag_source = stt.tag_source
         AND t.source_id = stt.source_id
         AND t.tag_id_at_source = stt.tag_id_at_source
        WHERE t.type IN ('Tag', 'tag', 'Playlist', 'playlist')
          AND t.status <> 'PENDING_DELETION'
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY stt.tag_source, stt.source_id, stt.tag_id_at_source, st.parent_track_id
        """)
    fun observeLegacyCurationMemberships(): Flow<List<FlowFieldMembershipRow>>

    /**
     * The LEFT JOIN keeps tracks without a cover; their four image columns come back null.
     */
    @Query("""
        SELECT
            tr.track_id,
            tr.title,
            im.image_type,
            im.path AS image_path,
            im.url AS image_url,
            im.mirror_url AS image_mirror_url
        FROM tracks tr
        LEFT JOIN images im ON im.image_id = tr.track_cover_image_id
        ORDER BY tr.track_id
        """)
    fun observeTrackPresentation(): Flow<List<FlowFieldTrackPresentationRow>>

    /**
     * Subquery g sums up each parent track's sources: primary_root_id is the lowest non-companion
     * id, root_count how many such roots exist, and each companion id the lowest of its family.
     * merge_primary stays 0 unless there are at least two roots; then the primary root gets 1 and
     * the companion matching the primary root's type gets 2. Example: ids 5 'Rekordbox', 9
     * 'ITunes', 12 'RekordboxFile' give root_count 2 and primary 5, so row 5 gets 1, row 12 gets
     * 2, row 9 gets 0.
     */
    @Query("""
        SELECT
            st.parent_track_id AS track_id,
            CASE
                WHEN g.root_count < 2 THEN 0
                WHEN st.id = g.primary_root_id THEN 1
                WHEN pr.source_type = 'Rekordbox' AND st.id = g.rekordbox_companion_id THEN 2
                WHEN pr.source_type = 'ITunes' AND st.id = g.itunes_companion_id THEN 2
                ELSE 0
            END AS merge_primary,
            ci.image_type AS cover_image_type,
            ci.path AS cover_image_path,
            ci.url AS cover_image_url,
            ci.mirror_url AS cover_image_mirror_url,
            a.album_id AS album_id,
            ai.image_type AS album_image_type,
            ai.path AS album_image_path,
            ai.url AS album_image_url,
            ai.mirror_url AS album_image_mirror_url
        FROM source_tracks st
        JOIN (
            SELECT
                parent_track_id,
                MIN(CASE WHEN source_type NOT IN ($COMPANION_SOURCE_TYPES) THEN id END) AS primary_root_id,
                COUNT(CASE WHEN source_type NOT IN ($COMPANION_SOURCE_TYPES) THEN 1 END) AS root_count,
                MIN(CASE WHEN source_type IN ($REKORDBOX_COMPANION_SOURCE_TYPES) THEN id END) AS rekordbox_companion_id,
                MIN(CASE WHEN source_type = 'ITunesFile' THEN id END) AS itunes_companion_id
            FROM source_tracks
            GROUP BY parent_track_id
        ) g ON g.parent_track_id = st.parent_track_id
        LEFT JOIN source_tracks pr ON pr.id = g.primary_root_id
        LEFT JOIN images ci ON ci.image_id = st.track_cover_image_id
        LEFT JOIN albums a ON a.album_id = st.album_id
        LEFT JOIN images ai ON ai.image_id = a.album_cover_image_id
        WHERE ci.image_id IS NOT NULL OR ai.image_id IS NOT NULL
        ORDER BY st.parent_track_id, st.id
        """)
    /**
     * Only source rows with a track or album cover image are returned, possibly several per parent
     * track, ordered by parent then source id.
     */
    fun observeTrackCoverCandidates(): Flow<List<FlowFieldCoverCandidateRow>>

    /**
     * Track-level cover columns are typed NULLs and merge_primary is a fixed 0 so rows fit
     * FlowFieldCoverCandidateRow; the inner joins keep only albums whose cover image row exists,
     * and a track on several albums gives several rows.
     */
    @Query("""
        SELECT
            ta.track_id,
            0 AS merge_primary,
            CAST(NULL AS TEXT) AS cover_image_type,
            CAST(NULL AS TEXT) AS cover_image_path,
            CAST(NULL AS TEXT) AS cover_image_url,
            CAST(NULL AS TEXT) AS cover_image_mirror_url,
            a.album_id AS album_id,
            ai.image_type AS album_image_type,
            ai.path AS album_image_path,
            ai.url AS album_image_url,
            ai.mirror_url AS album_image_mirror_url
        FROM track_albums ta
        JOIN albums a ON a.album_id = ta.album_id
        JOIN images ai ON ai.image_id = a.album_cover_image_id
        ORDER BY ta.track_id, a.album_id
        """)
    fun observeLegacyTrackCoverCandidates(): Flow<List<FlowFieldCoverCandidateRow>>

    /**
     * Tracks without a track_artists row are absent; a track with several artists gives several
     * rows.
     */
    @Query("SELECT track_id, artist_name FROM track_artists ORDER BY track_id, artist_name")
    fun observeArtists(): Flow<List<FlowFieldArtistRow>>

    /**
     * Same filter and order as observeCurationLists, so both return the same lists in the same
     * order.
     */
    @Query("""
        SELECT tag_source, source_id, tag_id_at_source, name
        FROM tags
        WHERE visibility = 'User'
          AND status <> 'PENDING_DELETION'
        ORDER BY tag_source, source_id, tag_id_at_source
        """)
    fun observeListPresentation(): Flow<List<FlowFieldListPresentationRow>>

    /**
     * Same filter and order as observeLegacyCurationLists.
     */
    @Query("""
        SELECT tag_source, source_id, tag_id_at_source, name
        FROM tags
        WHERE type IN ('Tag', 'tag', 'Playlist', 'playlist')
          AND status <> 'PENDING_DELETION'
        ORDER BY tag_source, source_id, tag_id_at_source
        """)
    fun observeLegacyListPresentation(): Flow<List<FlowFieldListPresentationRow>>
}
