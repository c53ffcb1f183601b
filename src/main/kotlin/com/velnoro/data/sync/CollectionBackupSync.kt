/*
 * Copies local collection rows into the sync ledger through CollectionSyncCaptureOperations, in
 * two ways. syncAll walks the collection_dirty marks in seq order one page at a time, groups each
 * page by table name and hands every group to syncSourceTracks, which reloads the marked rows
 * through the matching DAO and records them. A single DirtySeqTracker is shared across that run,
 * so once every page is done the marks up to the highest seq seen are deleted in one call.
 * recaptureType instead records every row of one sync entity type, reading it through offset-paged
 * queries, and isUpToDate and hasPendingChanges both just count the remaining marks.
 */
package com.velnoro.data.sync

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CollectionDirtyDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.CollectionDirtyEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.p3.domain.PreferencesRepository

/**
 * Backs the local collection up into the sync ledger: whole entity types page by page, and the
 * rows that the `collection_dirty` triggers marked since the last capture.
 */
class CollectionBackupSync(
    private val captureOperations: CollectionSyncCaptureOperations,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val trackDao: TrackDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourcePlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val imageDao: ImageDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val savedFilterDao: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
    private val capturePostDao: CapturePostDao,
    private val captureExtractionStateDao: CaptureExtractionStateDao,
    private val trackSplitPairDao: TrackSplitPairDao,
    private val preferencesDao: PreferencesDao,
    private val preferencesRepository: PreferencesRepository,
    private val collectionDirtyDao: CollectionDirtyDao,
) {
    /** Highest `collection_dirty` seq captured so far; rows up to it may be cleared. */
    class DirtySeqTracker {
        /**
         * Starts at 0, so a run that read no marks leaves it at 0 and syncAll skips the delete.
         */
        var highestSeq: Long = 0L
            /**
             * Only track changes the value, so callers can read it but never lower it.
             */
            private set

        /**
         * Only ever raises the value, whatever order the rows come in.
         */
        fun track(rows: List<CollectionDirtyEntity>) {
            // maxOfOrNull gives null for an empty list, so nothing changes. Example: with
            // highestSeq 40, rows with seq 12 and 37 leave it at 40, while a later row with seq 55
            // raises it to 55.
            rows.maxOfOrNull { it.seq }?.let { if (it > highestSeq) highestSeq = it }
        }
    }

    /** True when no marked row waits for capture. */
    suspend fun isUpToDate(): Boolean = collectionDirtyDao.count() == 0L

    /** True when rows are still marked for capture. */
    suspend fun hasPendingChanges(): Boolean = collectionDirtyDao.count() > 0L

    /** Captures the marked [rows] of [table] (a `collection_dirty` table name). */
    suspend fun syncSourceTracks(table: String, rows: List<CollectionDirtyEntity>, tracker: DirtySeqTracker) {
        // Only the rowIds go to the DAOs; each mark's seq is used later, by the tracker alone.
        val rowIds = rows.map { it.rowId }
        // Table names here are the plural collection_dirty names such as "source_tracks", not the
        // singular sync entity types that recaptureType takes. Some branches record by an id or a
        // name (trackId, albumId, artist or genre name, imageId), the others pass the whole row. A
        // table with no branch records nothing, but its rows still reach tracker.track below.
        when (table) {
            "source_instances" -> sourceInstanceDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordSourceInstance(it) }
            "library_folders" -> libraryFolderDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordLibraryFolderEntity(it) }
            "tags" -> tagDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordTagEntity(it) }
            "visibility_overrides" -> visibilityOverrideDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordVisibilityOverride(it) }
            "snapshots" -> snapshotDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordSnapshotEntity(it) }
            "tracks" -> trackDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordTrackGraph(it.trackId) }
            "source_tracks" -> sourceTrackDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordSourceTrackEntity(it) }
            "source_track_tags" -> sourceTrackTagDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordMembershipEntity(it) }
            "source_track_playlist_positions" ->
                sourcePlaylistPositionDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordPlaylistPositionEntity(it) }
            "link_groups" -> linkGroupDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordLinkGroup(it.id) }
            "albums" -> albumDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordAlbum(it.albumId) }
            "album_sources" -> albumSourceDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordAlbumSource(it) }
            "track_albums" -> trackAlbumDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordTrackAlbum(it) }
            "artists" -> artistDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordArtist(it.name) }
            "track_artists" -> trackArtistDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordTrackArtist(it) }
            "genres" -> genreDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordGenre(it.name) }
            "track_genres" -> trackGenreDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordTrackGenre(it) }
            "images" -> imageDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordImage(it.imageId) }
            "saved_filters" -> savedFilterDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordSavedFilter(it.id) }
            "source_default_tags" -> sourceInstanceDefaultTagDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordSourceDefaultTag(it) }
            "capture_posts" -> capturePostDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordCapturePost(it) }
            "capture_extraction_states" ->
                captureExtractionStateDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordCaptureExtractionState(it) }
            "track_split_pairs" -> trackSplitPairDao.getByRowIdsForCollectionBackup(rowIds).forEach { captureOperations.recordTrackSplit(it) }
        }
        // Reached only after every row of the group was recorded. If a record call throws, this is
        // skipped, and in syncAll the final delete never runs either, so the marks stay for the
        // next run.
        tracker.track(rows)
    }

    /** Captures every marked row, table by table, then clears the marks that were captured. */
    suspend fun syncAll() {
        // One tracker for the whole run, so the final delete covers every page and every table at
        // once.
        val tracker = DirtySeqTracker()
        // Cursor for keyset paging. No mark is deleted inside the loop, so the next page is found
        // by seq rather than by an offset.
        var afterSeq = 0L
        while (true) {
            val rows = collectionDirtyDao.nextAfter(afterSeq, PAGE_SIZE)
            // An empty page means every mark after the cursor has been read.
            if (rows.isEmpty()) break
            // groupBy keeps the order in which each table first appears in the page, so groups
            // follow the marks' order, not parent-before-child order.
            rows.groupBy { it.table }.forEach { (table, tableRows) -> syncSourceTracks(table, tableRows, tracker) }
            // The seq of the page's last row becomes the cursor for the next nextAfter call.
            afterSeq = rows.last().seq
        }
        // Example: pages holding seqs 1 to 500 and 501 to 730 end with deleteUpTo(730); a run that
        // found no marks deletes nothing.
        if (tracker.highestSeq > 0L) collectionDirtyDao.deleteUpTo(tracker.highestSeq)
    }

    /** Captures every row of [entityType] again (a sync entity type such as "tag"). */
    suspend fun syncSourceInstance(entityType: String) = recaptureType(entityType)

    /**
     * Takes the singular sync entity names, the same 23 names listed in recapturableTypes; any
     * other name matches no branch and records nothing.
     */
    suspend fun recaptureType(entityType: String) {
        // "preference" records all roaming preferences in one call, and "saved_filter" reads every
        // filter through getFilters at once instead of paging; every other type goes through
        // paged.
        when (entityType) {
            "preference" -> captureOperations.recordRoamingPreferences()
            "source_instance" -> paged(sourceInstanceDao::getPagedForCollectionBackup) { captureOperations.recordSourceInstance(it) }
            "library_folder" -> paged(libraryFolderDao::getPagedForCollectionBackup) { captureOperations.recordLibraryFolderEntity(it) }
            "tag" -> paged(tagDao::getPagedForCollectionBackup) { captureOperations.recordTagEntity(it) }
            "snapshot" -> paged(snapshotDao::getPagedForCollectionBackup) { captureOperations.recordSnapshotEntity(it) }
            "track" -> paged(trackDao::getPagedForCollectionBackup) { captureOperations.recordTrackGraph(it.trackId) }
            "source_track" -> paged(sourceTrackDao::getPagedForCollectionBackup) { captureOperations.recordSourceTrackEntity(it) }
            "tag_membership" -> paged(sourceTrackTagDao::getPagedForCollectionBackup) { captureOperations.recordMembershipEntity(it) }
            "playlist_position" ->
                paged(sourcePlaylistPositionDao::getPagedForCollectionBackup) { captureOperations.recordPlaylistPositionEntity(it) }
            "link_group" -> paged(linkGroupDao::getPagedForCollectionBackup) { captureOperations.recordLinkGroup(it.id) }
            "album" -> paged(albumDao::getPagedForCollectionBackup) { captureOperations.recordAlbum(it.albumId) }
            "album_source" -> paged(albumSourceDao::getPagedForCollectionBackup) { captureOperations.recordAlbumSource(it) }
            "track_album" -> paged(trackAlbumDao::getPagedForCollectionBackup) { captureOperations.recordTrackAlbum(it) }
            "artist" -> paged(artistDao::getPagedForCollectionBackup) { captureOperations.recordArtist(it.name) }
            "track_artist" -> paged(trackArtistDao::getPagedForCollectionBackup) { captureOperations.recordTrackArtist(it) }
            "genre" -> paged(genreDao::getPagedForCollectionBackup) { captureOperations.recordGenre(it.name) }
            "track_genre" -> paged(trackGenreDao::getPagedForCollectionBackup) { captureOperations.recordTrackGenre(it) }
            "image" -> paged(imageDao::getPagedForCollectionBackup) { captureOperations.recordImage(it.imageId) }
            "saved_filter" -> savedFilterDao.getFilters().forEach { captureOperations.recordSavedFilter(it.id) }
            "source_default_tag" -> paged(sourceInstanceDefaultTagDao::getPagedForCollectionBackup) { captureOperations.recordSourceDefaultTag(it) }
            "capture_post" -> paged(capturePostDao::getPagedForCollectionBackup) { captureOperations.recordCapturePost(it) }
            "capture_extraction_state" ->
                paged(captureExtractionStateDao::getPagedForCollectionBackup) { captureOperations.recordCaptureExtractionState(it) }
            "track_split" -> paged(trackSplitPairDao::getPagedForCollectionBackup) { captureOperations.recordTrackSplit(it) }
        }
    }

    /** Captures the saved filter [entityKey] again. */
    suspend fun recaptureSavedFilter(entityKey: String) = captureOperations.recordSavedFilter(entityKey)

    /**
     * Only delegates to recaptureSavedFilter, so entityKey is taken as a saved filter id.
     */
    suspend fun syncSourceSnapshot(entityKey: String) = recaptureSavedFilter(entityKey)

    /** Captures the roaming preferences whose keys are not in [pendingKeys]; true when any was. */
    suspend fun recordRoamingPreferences(pendingKeys: Set<String>): Boolean =
        captureOperations.recordUnledgeredRoamingPreferences(pendingKeys)

    /**
     * Offset paging: each call asks for PAGE_SIZE rows starting after the rows already read, and
     * each row is recorded before the next page is fetched.
     */
    private suspend fun <T> paged(page: suspend (limit: Int, offset: Int) -> List<T>, record: suspend (T) -> Unit) {
        var offset = 0
        while (true) {
            val rows = page(PAGE_SIZE, offset)
            rows.forEach { record(it) }
            // A short page ends the loop. Example: 1,200 rows come back as pages of 500, 500 and
            // 200, and the 200-row page stops it; with exactly 1,000 rows, one more query returns
            // an empty page before the loop stops.
            if (rows.size < PAGE_SIZE) return
            // Advances by the number of rows actually returned.
            offset += rows.size
        }
    }

    companion object {
        /**
         * Shared by the dirty-mark pages in syncAll and the offset pages in paged.
         */
        private const val PAGE_SIZE = 500

        /** Sync entity types, parents before the rows that reference them. */
        val entityTypes: List<String> = SyncTableNames.allTables.toList()

        /** Types that [recaptureType] can capture again as a whole. */
        val recapturableTypes: Set<String> = setOf(
            "preference", "source_instance", "library_folder", "tag", "snapshot", "track", "source_track", "tag_membership",
            "playlist_position", "link_group", "album", "album_source", "track_album", "artist", "track_artist", "genre",
            "track_genre", "image", "saved_filter", "source_default_tag", "capture_post", "capture_extraction_state",
            "track_split",
        )
    }
}
