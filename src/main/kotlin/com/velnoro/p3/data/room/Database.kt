package com.velnoro.p3.data.room

import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumMergeSuggestionDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.CollectionDirtyDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.FlowFieldProjectionDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.LinkedTagTrackDao
import com.velnoro.p3.data.room.daos.LiveSyncJournalDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.ObservationClientStateDao
import com.velnoro.p3.data.room.daos.ObservationDeliveryReceiptDao
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.PendingTrackMatchDao
import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
import com.velnoro.p3.data.room.daos.SyncDigestDao
import com.velnoro.p3.data.room.daos.SyncInboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.SyncRebaselineLocalEditDao
import com.velnoro.p3.data.room.daos.SyncSessionDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TagUsageStatsDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao

/**
 * Extension property to provide the TrackDao.
 */
val AppDatabase.trackDao: TrackDao get() = getTrackDao()

/**
 * Extension property to provide the TagDao.
 */
val AppDatabase.tagDao: TagDao get() = getTagDao()

/**
 * Extension property to provide the LinkGroupDao.
 */
val AppDatabase.linkGroupDao: LinkGroupDao get() = getLinkGroupDao()

/**
 * Extension property to provide the ImageDao.
 */
val AppDatabase.imageDao: ImageDao get() = getImageDao()

/**
 * Extension property to provide the ArtistDao.
 */
val AppDatabase.artistDao: ArtistDao get() = getArtistDao()

/**
 * Extension property to provide the TrackArtistDao.
 */
val AppDatabase.trackArtistDao: TrackArtistDao get() = getTrackArtistDao()

/**
 * Extension property to provide the GenreDao.
 */
val AppDatabase.genreDao: GenreDao get() = getGenreDao()

/**
 * Extension property to provide the TrackGenreDao.
 */
val AppDatabase.trackGenreDao: TrackGenreDao get() = getTrackGenreDao()

/**
 * Extension property to provide the SavedFilterDao.
 */
val AppDatabase.savedFilterDao: SavedFilterDao get() = getSavedFilterDao()

/**
 * Extension property to provide the EntityMetadataDao.
 */
val AppDatabase.metadataDao: EntityMetadataDao get() = getMetadataDao()

/**
 * Extension property to provide the PreferencesDao.
 */
val AppDatabase.userPreferenceDao: PreferencesDao get() = getUserPreferenceDao()

/**
 * Extension property to provide the TagUsageStatsDao.
 */
val AppDatabase.tagUsageStatsDao: TagUsageStatsDao get() = getTagUsageStatsDao()

/**
 * Extension property to provide the AlbumDao.
 */
val AppDatabase.albumDao: AlbumDao get() = getAlbumDao()

/**
 * Extension property to provide the TrackAlbumDao.
 */
val AppDatabase.trackAlbumDao: TrackAlbumDao get() = getTrackAlbumDao()

/**
 * Extension property to provide the AlbumSourceDao.
 */
val AppDatabase.albumSourceDao: AlbumSourceDao get() = getAlbumSourceDao()

/**
 * Extension property to provide the SourceInstanceDao.
 */
val AppDatabase.sourceInstanceDao: SourceInstanceDao get() = getSourceInstanceDao()

/**
 * Extension property to provide the SnapshotDao.
 */
val AppDatabase.snapshotDao: SnapshotDao get() = getSnapshotDao()

/**
 * Extension property to provide the TrackColorDao.
 */
val AppDatabase.trackColorDao: TrackColorDao get() = getTrackColorDao()

/**
 * Extension property to provide the LinkedTagTrackDao.
 */
val AppDatabase.linkedTagTrackDao: LinkedTagTrackDao get() = getLinkedTagTrackDao()

/**
 * Extension property to provide the SourceInstanceDefaultTagDao.
 */
val AppDatabase.sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao get() = getSourceInstanceDefaultTagDao()

/**
 * Extension property to provide the SyncSessionDao.
 */
val AppDatabase.syncSessionDao: SyncSessionDao get() = getSyncSessionDao()

/**
 * Extension property to provide the MergeSuggestionDao.
 */
val AppDatabase.mergeSuggestionDao: MergeSuggestionDao get() = getMergeSuggestionDao()

/**
 * Extension property to provide the SourceTrackDao.
 */
val AppDatabase.sourceTrackDao: SourceTrackDao get() = getSourceTrackDao()

/**
 * Extension property to provide the SourceTrackTagDao.
 */
val AppDatabase.sourceTrackTagDao: SourceTrackTagDao get() = getSourceTrackTagDao()

/**
 * Extension property to provide the SourceTrackPlaylistPositionDao.
 */
val AppDatabase.sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao get() = getSourceTrackPlaylistPositionDao()

/**
 * Extension property to provide the LibraryFolderDao.
 */
val AppDatabase.libraryFolderDao: LibraryFolderDao get() = getLibraryFolderDao()

/**
 * Extension property to provide the FlowFieldProjectionDao.
 */
val AppDatabase.flowFieldProjectionDao: FlowFieldProjectionDao get() = getFlowFieldProjectionDao()

/**
 * Extension property to provide the OutboxDao.
 */
val AppDatabase.outboxDao: OutboxDao get() = getOutboxDao()

/**
 * Extension property to provide the SyncMetaDao.
 */
val AppDatabase.syncMetaDao: SyncMetaDao get() = getSyncMetaDao()

/**
 * Extension property to provide the SyncInboxDao.
 */
val AppDatabase.syncInboxDao: SyncInboxDao get() = getSyncInboxDao()

/**
 * Extension property to provide the SyncDigestDao.
 */
val AppDatabase.syncDigestDao: SyncDigestDao get() = getSyncDigestDao()

/**
 * Extension property to provide the CollectionDirtyDao.
 */
val AppDatabase.collectionDirtyDao: CollectionDirtyDao get() = getCollectionDirtyDao()

/**
 * Extension property to provide the TrackSplitPairDao.
 */
val AppDatabase.trackSplitPairDao: TrackSplitPairDao get() = getTrackSplitPairDao()

/**
 * Extension property to provide the SyncDeadLetterDao.
 */
val AppDatabase.syncDeadLetterDao: SyncDeadLetterDao get() = getSyncDeadLetterDao()

/**
 * Extension property to provide the SyncRebaselineLocalEditDao.
 */
val AppDatabase.syncRebaselineLocalEditDao: SyncRebaselineLocalEditDao get() = getSyncRebaselineLocalEditDao()

/**
 * Extension property to provide the EntityAliasDao.
 */
val AppDatabase.entityAliasDao: EntityAliasDao get() = getEntityAliasDao()

/**
 * Extension property to provide the CapturePostDao.
 */
val AppDatabase.capturePostDao: CapturePostDao get() = getCapturePostDao()

/**
 * Extension property to provide the CapturePostParseDao.
 */
val AppDatabase.capturePostParseDao: CapturePostParseDao get() = getCapturePostParseDao()

/**
 * Extension property to provide the CaptureExtractionDao.
 */
val AppDatabase.captureExtractionDao: CaptureExtractionDao get() = getCaptureExtractionDao()

/**
 * Extension property to provide the CaptureExtractionStateDao.
 */
val AppDatabase.captureExtractionStateDao: CaptureExtractionStateDao get() = getCaptureExtractionStateDao()

/**
 * Extension property to provide the CaptureMatchHintDao.
 */
val AppDatabase.captureMatchHintDao: CaptureMatchHintDao get() = getCaptureMatchHintDao()

/**
 * Extension property to provide the PendingTrackMatchDao.
 */
val AppDatabase.pendingTrackMatchDao: PendingTrackMatchDao get() = getPendingTrackMatchDao()

/**
 * Extension property to provide the LiveSyncJournalDao.
 */
val AppDatabase.liveSyncJournalDao: LiveSyncJournalDao get() = getLiveSyncJournalDao()

/**
 * Extension property to provide the VisibilityOverrideDao.
 */
val AppDatabase.visibilityOverrideDao: VisibilityOverrideDao get() = getVisibilityOverrideDao()

/**
 * Extension property to provide the ObservationDeliveryReceiptDao.
 */
val AppDatabase.observationDeliveryReceiptDao: ObservationDeliveryReceiptDao get() = getObservationDeliveryReceiptDao()

/**
 * Extension property to provide the ObservationClientStateDao.
 */
val AppDatabase.observationClientStateDao: ObservationClientStateDao get() = getObservationClientStateDao()

/** Extension property to provide the PostMigrationDao. */
val AppDatabase.postMigrationDao: PostMigrationDao get() = getPostMigrationDao()

/** Extension property to provide the AlbumMergeSuggestionDao. */
val AppDatabase.albumMergeSuggestionDao: AlbumMergeSuggestionDao get() = getAlbumMergeSuggestionDao()
