package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Transaction

import com.velnoro.p3.data.room.entities.SourceTypeEntity

/** Data fixes and backfills that run after the schema migration. */
@Dao
interface PostMigrationDao {

  // ---------------------------------------------------------------------------
  // Album deduplication
  // ---------------------------------------------------------------------------

  /**
   * Returns groups of albums that share the same (album_source, album_id_at_source, source_id)
   * triple. Each returned row represents one group of duplicates: [albumIds] is a comma-separated
   * list of their `album_id` values.
   */
  @Query(
    """
    SELECT album_source AS albumSource,
           album_id_at_source AS albumIdAtSource,
           source_id AS sourceId,
           GROUP_CONCAT(album_id, ',') AS albumIds
    FROM (SELECT DISTINCT album_id, album_source, album_id_at_source, source_id
          FROM album_sources
          ORDER BY album_id ASC)
    GROUP BY album_source, album_id_at_source, source_id
    HAVING COUNT(DISTINCT album_id) > 1
  """
  )
  /**
   * DISTINCT in the subquery collapses repeated source rows of one album, so a single album is
   * never reported as its own duplicate. Example: albums 5 and 9 sharing a triple give albumIds
   * "5,9".
   */
  suspend fun findDuplicateGroups(): List<DuplicateAlbumGroup>

  // ---------------------------------------------------------------------------
  // Backfill last_non_tangle_added_at
  // ---------------------------------------------------------------------------

  /**
   * Sets each track's `last_non_tangle_added_at` to the latest `added_at` of its playlist
   * positions, counting positions from non-Tangle sources and Tangle's `saved-from-search` /
   * `saved-from-capture` positions (source 0); all other Tangle positions are ignored.
   */
  @Query(
    """
    UPDATE tracks SET last_non_tangle_added_at = (
        SELECT MAX(stpp.added_at)
        FROM source_track_playlist_positions stpp
        JOIN source_tracks st ON st.id = stpp.source_track_id
        WHERE st.parent_track_id = tracks.track_id
          AND (stpp.tag_source != 'Tangle'
               OR (stpp.tag_source = 'Tangle'
                   AND stpp.source_id = 0
                   AND stpp.tag_id_at_source IN ('saved-from-search', 'saved-from-capture')))
    )
  """
  )
  /**
   * There is no WHERE clause, so every track is rewritten. A track with no qualifying positions
   * gets NULL, because MAX over no rows is NULL. The returned count is the number of tracks
   * updated.
   */
  suspend fun backfillLastNonTangleAddedAt(): Int

  data class DuplicateAlbumGroup(
    val albumSource: String,
    val albumIdAtSource: String,
    val sourceId: Long,
    val albumIds: String, // comma-separated album_id values (SQLite GROUP_CONCAT)
  )

  // ---------------------------------------------------------------------------
  // Album deduplication
  // ---------------------------------------------------------------------------

  // Moves everything that references the duplicate album onto the canonical one, then deletes the
  // duplicate's source rows and the duplicate album itself.
  @Transaction
  suspend fun mergeDuplicateAlbum(canonicalAlbumId: Long, duplicateAlbumId: Long) {
    /**
     * Merging an album into itself would repoint rows onto the same id and then delete that album
     * along with its sources and links, so equal ids are a no-op.
     */
    if (canonicalAlbumId == duplicateAlbumId) return
    /**
     * References are moved before any delete, so nothing is left pointing at an album id that no
     * longer exists.
     */
    repointSourceTracks(canonicalAlbumId, duplicateAlbumId)
    repointTrackAlbums(canonicalAlbumId, duplicateAlbumId)
    deleteAlbumSourcesFor(duplicateAlbumId)
    /**
     * The album row goes last, after every row that refers to it has been moved or removed.
     */
    deleteAlbumRow(duplicateAlbumId)
  }

  @Query("UPDATE source_tracks SET album_id = :canonicalAlbumId WHERE album_id = :duplicateAlbumId")
  suspend fun repointSourceTracks(canonicalAlbumId: Long, duplicateAlbumId: Long): Int

  // Copies the duplicate's track links to the canonical album (skipping links that already exist),
  // then removes the duplicate's links.
  @Transaction
  suspend fun repointTrackAlbums(canonicalAlbumId: Long, duplicateAlbumId: Long) {
    // Copying must come before the delete, or the duplicate's track links are lost instead of
    // moved.
    copyTrackAlbumsToCanonical(canonicalAlbumId, duplicateAlbumId)
    deleteTrackAlbumsFor(duplicateAlbumId)
  }

  /**
   * Links already on the canonical album are skipped only if track_albums has a uniqueness
   * constraint covering (track_id, album_id); otherwise duplicates are inserted.
   */
  @Query(
    "INSERT OR IGNORE INTO track_albums (track_id, album_id) SELECT track_id, :canonicalAlbumId FROM track_albums WHERE album_id = :duplicateAlbumId"
  )
  suspend fun copyTrackAlbumsToCanonical(canonicalAlbumId: Long, duplicateAlbumId: Long)

  @Query("DELETE FROM track_albums WHERE album_id = :albumId")
  suspend fun deleteTrackAlbumsFor(albumId: Long): Int

  @Query("DELETE FROM album_sources WHERE album_id = :albumId")
  suspend fun deleteAlbumSourcesFor(albumId: Long): Int

  @Query("DELETE FROM albums WHERE album_id = :albumId")
  suspend fun deleteAlbumRow(albumId: Long): Int

  // ---------------------------------------------------------------------------
  // Sync wipe
  // ---------------------------------------------------------------------------

  /**
   * Deletes all snapshots and sync sessions and resets every source instance's pending changes.
   */
  @Transaction
  suspend fun wipeSyncEngineState() {
    deleteAllSnapshots()
    deleteAllSyncSessions()
    // Snapshots and sessions are cleared together with the pending counters in one transaction, so
    // a failure leaves all three untouched.
    resetPendingChanges()
  }

  @Query("DELETE FROM snapshots") suspend fun deleteAllSnapshots(): Int

  @Query("DELETE FROM sync_sessions") suspend fun deleteAllSyncSessions(): Int

  @Query("UPDATE source_instances SET pending_changes = 0") suspend fun resetPendingChanges(): Int

  // ---------------------------------------------------------------------------
  // Chunked normalization backfills
  // ---------------------------------------------------------------------------

  /** Reads up to [limit] track rows whose `title_norm` is still empty. */
  @Query("SELECT track_id AS trackId, title AS title FROM tracks WHERE title_norm = '' LIMIT :limit")
  suspend fun selectTracksNeedingTitleNormBackfill(limit: Int): List<TrackTitleRow>

  @Query("UPDATE tracks SET title_norm = :titleNorm WHERE track_id = :trackId")
  suspend fun updateTrackTitleNorm(trackId: Long, titleNorm: String)

  /**
   * Same as [selectTracksNeedingTitleNormBackfill], for `track_artists.artist_name_norm`. Rows are
   * keyed by (`track_id`, `artist_name`).
   */
  @Query(
    "SELECT track_id AS trackId, artist_name AS artistName FROM track_artists WHERE artist_name_norm = '' LIMIT :limit"
  )
  /**
   * A row is picked up again on every read while its norm stays ''. A computed norm of ''
   * therefore keeps the row selected and never drains the backlog.
   */
  suspend fun selectTrackArtistsNeedingNormBackfill(limit: Int): List<TrackArtistKeyRow>

  /**
   * All track_artists rows for the same track and artist_name get the same norm.
   */
  @Query(
    "UPDATE track_artists SET artist_name_norm = :artistNameNorm WHERE track_id = :trackId AND artist_name = :artistName"
  )
  suspend fun updateTrackArtistNorm(trackId: Long, artistName: String, artistNameNorm: String)

  /** Persists one chunk's worth of computed title normalizations in a single transaction. */
  @Transaction
  suspend fun applyTrackTitleNormChunk(updates: List<Pair<Long, String>>) {
    // An empty list runs no statements. The whole chunk commits together or not at all.
    updates.forEach { (trackId, titleNorm) -> updateTrackTitleNorm(trackId, titleNorm) }
  }

  @Transaction
  suspend fun applyTrackArtistNormChunk(updates: List<Triple<Long, String, String>>) {
    updates.forEach { (trackId, artistName, artistNameNorm) ->
      updateTrackArtistNorm(trackId, artistName, artistNameNorm)
    }
  }

  data class TrackTitleRow(val trackId: Long, val title: String)

  data class TrackArtistKeyRow(val trackId: Long, val artistName: String)

  // ---------------------------------------------------------------------------
  // Tag list classification backfill
  // ---------------------------------------------------------------------------

  /**
   * Reads up to [limit] tag rows where any of the list classification columns is still NULL,
   * together with the tag's legacy `type`. The classification is written back through
   * [applyTagListClassificationChunk].
   */
  @Query(
    "SELECT tag_source AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource, type FROM tags " +
      "WHERE platform_list_kind IS NULL OR visibility IS NULL OR can_get_tracks IS NULL OR can_add_tracks IS NULL " +
      "OR can_remove_tracks IS NULL OR has_order IS NULL OR can_reorder IS NULL " +
      "OR allows_duplicate_tracks IS NULL OR can_rename_at_source IS NULL OR can_delete_at_source IS NULL " +
      "OR can_place_in_folder IS NULL LIMIT :limit"
  )
  /**
   * A tag leaves this selection only when all eleven columns are non-NULL.
   * updateTagListClassification sets all of them from non-null parameters, so one write always
   * clears a tag.
   */
  suspend fun selectTagsNeedingListClassification(limit: Int): List<LegacyTagClassificationRow>

  /**
   * Tags are matched on (tag_source, source_id, tag_id_at_source), the same triple the select
   * returns.
   */
  @Query(
    """
    UPDATE tags SET platform_list_kind = :platformListKind, visibility = :visibility,
      can_get_tracks = :canGetTracks, can_add_tracks = :canAddTracks, can_remove_tracks = :canRemoveTracks,
      has_order = :hasOrder, can_reorder = :canReorder, allows_duplicate_tracks = :allowsDuplicateTracks,
      can_rename_at_source = :canRenameAtSource, can_delete_at_source = :canDeleteAtSource,
      can_place_in_folder = :canPlaceInFolder
    WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
  """
  )
  suspend fun updateTagListClassification(
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
    platformListKind: String,
    visibility: String,
    canGetTracks: Boolean,
    canAddTracks: Boolean,
    canRemoveTracks: Boolean,
    hasOrder: Boolean,
    canReorder: Boolean,
    allowsDuplicateTracks: Boolean,
    canRenameAtSource: Boolean,
    canDeleteAtSource: Boolean,
    canPlaceInFolder: Boolean,
  )

  /** Persists one chunk's worth of classification updates in a single transaction. */
  @Transaction
  suspend fun applyTagListClassificationChunk(updates: List<TagListClassificationUpdate>) {
    updates.forEach { update ->
      updateTagListClassification(
        tagSource = update.tagSource,
        sourceId = update.sourceId,
        tagIdAtSource = update.tagIdAtSource,
        platformListKind = update.platformListKind,
        visibility = update.visibility,
        canGetTracks = update.canGetTracks,
        canAddTracks = update.canAddTracks,
        canRemoveTracks = update.canRemoveTracks,
        hasOrder = update.hasOrder,
        canReorder = update.canReorder,
        allowsDuplicateTracks = update.allowsDuplicateTracks,
        canRenameAtSource = update.canRenameAtSource,
        canDeleteAtSource = update.canDeleteAtSource,
        canPlaceInFolder = update.canPlaceInFolder,
      )
    }
  }

  /**
   * type is the legacy value that the classification is derived from. It is read here and never
   * written back.
   */
  data class LegacyTagClassificationRow(
    val tagSource: SourceTypeEntity,
    val sourceId: Long,
    val tagIdAtSource: String,
    val type: String,
  )
}
