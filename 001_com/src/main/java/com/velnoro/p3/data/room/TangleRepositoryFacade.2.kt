package com.velnoro.p3.data.room

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.app.cutover.CutoverCoordinator
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.cache.FilterResultCache
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.FilterHelper
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.components.SourceResolver
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TagUsageStatsDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.mappers.SourceInstanceMapper
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.operations.BulkSaveOperations
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.p3.data.room.operations.CrossSourceAdditionOperations
import com.velnoro.p3.data.room.operations.EstimatedAddedAtOperations
import com.velnoro.p3.data.room.operations.LibraryFolderOperations
import com.velnoro.p3.data.room.operations.LinkedPlaylistOrderOperations
import com.velnoro.p3.data.room.operations.ManualSplitStore
import com.velnoro.p3.data.room.operations.PlaylistEntryOperations
import com.velnoro.p3.data.room.operations.PostMergePlaylistDedupOperations
import com.velnoro.p3.data.room.operations.RoomPlaylistPositionReplacer
import com.velnoro.p3.data.room.operations.SourceDataDeletionOperations
import com.velnoro.p3.data.room.operations.SourceVisibilityWriter
import com.velnoro.p3.data.room.operations.StatsQueryOperations
import com.velnoro.p3.data.room.operations.TagOperations
import com.velnoro.p3.data.room.operations.TagQueryOperations
import com.velnoro.p3.data.room.operations.TangleSourceTrackEnsurer
import com.velnoro.p3.data.room.operations.TrackAudioAnalysisOperations
import com.velnoro.p3.data.room.operations.TrackColorOperations
import com.velnoro.p3.data.room.operations.TrackDeletionOperations
import com.velnoro.p3.data.room.operations.TrackEnrichmentOperations
import com.velnoro.p3.data.room.operations.TrackMergeOperations
import com.velnoro.p3.data.room.operations.TrackQueryOperations
import com.velnoro.p3.data.room.operations.TrackTagOperations
import com.velnoro.p3.data.room.operations.TrackTagQueryOperations
import com.velnoro.p3.data.room.operations.TrackWriteOperations
import com.velnoro.p3.data.room.operations.VisibilityOperations
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.GatedDispatch
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MergeSink
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmitter
import com.velnoro.p3.platform.matchcache.UnifiedObservationSubmitter

import kotlinx.coroutines.flow.StateFlow

/**
 * Tangle track repository backed by Room.
 */
class TangleRepositoryFacade(
    private val database: AppDatabase,
    private val trackDao: TrackDao,
    private val imageDao: ImageDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val tagDao: TagDao,
    private val metadataDao: EntityMetadataDao,
    private val albumDao: AlbumDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val tagUsageStatsDao: TagUsageStatsDao,
    private val trackColorDao: TrackColorDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val linkGroupDao: LinkGroupDao,
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val logger: Logger2,
    // Only handed to the write, tag and merge operations; not kept as a field.
    analytics: AnalyticsTracker,
    private val matchCacheClient: MatchSubmitter,
    private val syncMergeBatchReporter: MergeSink,
    private val metadataObservationSubmitter: MetadataObservationSubmitter,
    // Result cache shared by the track and tag query operations.
    private val filterResultCache: FilterResultCache,
    // Supplies the read mode used by the filter, builder and query components.
    val cutoverCoordinator: CutoverCoordinator,
    private val collectionMutationRecorder: CollectionMutationRecorder,
    private val collectionSyncCaptureScheduler: GatedDispatch,
    private val sourceChangeNotifier: SourceChangeNotifier,
    // Saved-filter rows.
    private val savedFilterDao: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val preferencesRepository: PreferencesRepository,
    private val dataChanges: TopicObserver,
    // Optional; passed through to the write and merge operations.
    private val unifiedObservationSubmitter: UnifiedObservationSubmitter?,
) : TrackRepository, DuplicateMerger {

    // database.visibilityOverrideDao is read only when the first component that needs it is built.
    private val visibilityOverrideDao by lazy { database.visibilityOverrideDao }
    private val snapshotDao by lazy { getSnapshotDao(database) }
    private val sourceResolver = SourceResolver(sourceInstanceDao, SourceInstanceMapper())
    // Read once at construction. Every component gets this same StateFlow instance, so all of them
    // see one current read mode without being rebuilt.
    private val readMode: StateFlow<ReadMode> = cutoverCoordinator.readMode
    // FilterHelper is built eagerly in the constructor, and property initializers run in
    // declaration order. readMode must therefore stay declared above this line. Moved below, it
    // would still be null when FilterHelper receives it.
    private val filterHelper = FilterHelper(tagDao, readMode)
    private val entityBuilders by lazy {
        // The purge callback leaves trackDeletionOps unresolved until EntityBuilders invokes it.
        // Building entity builders therefore does not also build the deletion, visibility and
        // sync-capture objects.
        EntityBuilders(
            trackDao, imageDao, trackArtistDao, trackAlbumDao, trackGenreDao,
            tagDao, sourceTrackTagDao, sourceTrackPlaylistPositionDao,
            metadataDao,
            visibilityOverrideDao,
            albumSourceDao, trackColorDao, sourceResolver,
            sourceTrackDao, readMode,
            // Suspend callback into this facade, run by EntityBuilders when needed.
            { trackDeletionOps.purgeMissingSkeletons() },
        )
    }
    // Kotlin's default lazy is synchronized, so each operations object here is built once even if
    // two threads touch it first at the same time. Initializers may name properties declared
    // further down.
    private val visibilityOps by lazy { VisibilityOperations(visibilityOverrideDao, collectionSyncCaptureOps) }
    // First access also builds visibilityOps and collectionSyncCaptureOps, both of which it is
    // handed.
    private val trackDeletionOps by lazy {
        TrackDeletionOperations(
            trackDao, sourceTrackDao, trackGenreDao, trackArtistDao, metadataDao,
            mergeSuggestionDao, visibilityOps, collectionSyncCaptureOps,
        )
    }
    private val trackQueryOps by lazy {
        TrackQueryOperations(
            trackDao, sourceTrackDao, sourceTrackTagDao, sourceTrackPlaylistPositionDao,
            filterHelper, entityBuilders, logger, filterResultCache, dataChanges,
            readMode,
        )
    }
    private val tagQueryOps by lazy {
        TagQueryOperations(tagDao, filterHelper, entityBuilders, filterResultCache, dataChanges, readMode)
    }
    private val statsQueryOps by lazy { StatsQueryOperations(trackDao, tagDao, sourceTrackDao, logger, readMode) }

    /**
     * Captures Tangle-owned collection facts into the sync outbox.
     */
    private val collectionSyncCaptureOps by lazy {
        // Takes its snapshot DAO from getSnapshotDao(database) directly, not through snapshotDao.
        // Building it does not initialize that property.
        CollectionSyncCaptureOperations(
            trackDao, sourceInstanceDao, getSnapshotDao(database), sourceTrackDao,
            tagDao, sourceTrackTagDao, sourceTrackPlaylistPositionDao,
            linkGroupDao, albumDao, albumSourceDao, trackAlbumDao,
            artistDao, trackArtistDao, genreDao, trackGenreDao,
            metadataDao, imageDao,
            savedFilterDao, sourceInstanceDefaultTagDao,
            preferencesRepository,
            collectionMutationRecorder, collectionSyncCaptureScheduler,
        )
    }

    private val trackTagOps by lazy {
        // Gets its own TangleSourceTrackEnsurer. playlistEntryOps builds a separate one.
        // crossSourceAdditionOps is declared below and is built here on first use.
        TrackTagOperations(sourceTrackTagDao, sourceTrackPlaylistPositionDao, sourceTrackDao, tagDao, tagUsageStatsDao, metadataDao, sourceChangeNotifier, crossSourceAdditionOps,
            TangleSourceTrackEnsurer(sourceTrackDao, trackDao))
    }
    private val estimatedAddedAtOps by lazy {
        EstimatedAddedAtOperations(sourceTrackDao, sourceTrackPlaylistPositionDao, tagDao)
    }
    private val playlistEntryOps by lazy {
        // The position replacer is given the database itself rather than a DAO.
        PlaylistEntryOperations(
            sourceTrackPlaylistPositionDao, sourceTrackTagDao, sourceTrackDao,
            sourceChangeNotifier,
            RoomPlaylistPositionReplacer(database),
            TangleSourceTrackEnsurer(sourceTrackDao, trackDao),
            database.syncMetaDao, sourceInstanceDao,
        )
    }
    private val linkedPlaylistOrderOps by lazy {
        // The merge callback delays resolving trackMergeOps until a merge is requested. This
        // breaks the trackMergeOps -> linkedPlaylistOrderOps -> trackMergeOps cycle at
        // construction time.
        LinkedPlaylistOrderOperations(
            tagDao, entityBuilders, playlistEntryOps, sourceChangeNotifier, logger,
            // Suspend callback into this facade; trackMergeOps is only resolved
            // when it is invoked, so building these ops does not force it.
            { keepTrackId, mergedTrackId -> trackMergeOps.mergeTracks(keepTrackId, mergedTrackId) },
        )
    }
    private val postMergePlaylistDedupOps by lazy {
        PostMergePlaylistDedupOperations(
            sourceTrackPlaylistPositionDao,
            tagDao,
            entityBuilders,
            playlistEntryOps,
            sourceTrackDao,
            sourceTrackTagDao,
        )
    }
    private val crossSourceAdditionOps by lazy {
        CrossSourceAdditionOperations(
            sourceTrackTagDao, sourceTrackPlaylistPositionDao, tagDao, sourceTrackDao, sourceChangeNotifier,
            logger,
        )
    }
    private val sourceVisibilityWriter by lazy { SourceVisibilityWriter(metadataDao, visibilityOverrideDao) }
    // First access builds trackTagOps and trackMergeOps. Through those it also builds
    // entityBuilders, trackDeletionOps, playlist ops and collectionSyncCaptureOps, so most of the
    // graph exists after this.
    private val trackWriteOps by lazy {
        TrackWriteOperations(
            trackDao, imageDao, artistDao, trackArtistDao,
            genreDao, trackGenreDao, tagDao, sourceTrackTagDao,
            sourceTrackPlaylistPositionDao, sourceTrackDao,
            metadataDao, visibilityOverrideDao,
            albumDao, trackAlbumDao, albumSourceDao,
            trackTagOps,
            trackMergeOps,
            mergeSuggestionDao,
            entityBuilders, syncMergeBatchReporter, analytics,
            metadataObservationSubmitter,
            sourceVisibilityWriter,
            collectionSyncCaptureOps,
            unifiedObservationSubmitter,
            database,
        )
    }
    // Shares the same trackTagOps and trackWriteOps instances used elsewhere in this facade, so
    // bulk saves and single writes go through one set of objects.
    private val bulkSaveOps by lazy { BulkSaveOperations(trackTagOps, trackWriteOps, sourceChangeNotifier) }
    private val trackEnrichmentOps by lazy {
        TrackEnrichmentOperations(trackDao, sourceTrackDao, imageDao, metadataDao)
    }
    private val trackAudioAnalysisOps by lazy {
        TrackAudioAnalysisOperations(database, sourceTrackDao, trackDao)
    }
    private val tagOps by lazy {
        // Building tag operations pulls in trackDeletionOps, crossSourceAdditionOps and
        // visibilityOps, and through them collectionSyncCaptureOps.
        TagOperations(
            trackDao, tagDao, linkGroupDao, metadataDao, sourceTrackTagDao,
            sourceTrackPlaylistPositionDao, entityBuilders, sourceChangeNotifier,
            trackDeletionOps, sourceResolver, crossSourceAdditionOps, analytics, visibilityOps, readMode,
        )
    }
    private val trackTagQueryOps by lazy { TrackTagQueryOperations(trackDao, sourceTrackPlaylistPositionDao, entityBuilders, tagOps) }
    private val trackColorOps by lazy { TrackColorOperations(trackColorDao) }
    private val libraryFolderOps by lazy { LibraryFolderOperations(libraryFolderDao, sourceChangeNotifier, readMode) }

    // Lazy so trackWriteOps can name it above this declaration. Building it builds
    // linkedPlaylistOrderOps, which only gets a callback back into this property. Passing
    // trackMergeOps itself there would re-enter this initializer while it is still running, and it
    // would recurse until the stack overflows.
    private val trackMergeOps by lazy {
        // ManualSplitStore is created inline, so only merge operations hold it.
        TrackMergeOperations(
            trackDao, imageDao, artistDao, trackArtistDao,
            genreDao, trackGenreDao, tagDao, metadataDao,
            albumDao, trackAlbumDao, albumSourceDao,
            entityBuilders, trackDeletionOps, mergeSuggestionDao, analytics,
            sourceTrackDao, sourceTrackTagDao, sourceTrackPlaylistPositionDao,
            matchCacheClient,
            postMergePlaylistDedupOps,
            ManualSplitStore(database.trackSplitPairDao, sourceTrackDao),
            linkedPlaylistOrderOps,
            metadataObservationSubmitter,
            unifiedObservationSubmitter,
        )
    }
    private val sourceDataDeletionOps by lazy {
        // Uses its own SourceInstanceMapper instance, separate from the one inside sourceResolver.
        SourceDataDeletionOperations(
            sourceTrackDao, sourceInstanceDao,
            SourceInstanceMapper(), entityBuilders, sourceChangeNotifier, trackDeletionOps,
            tagQueryOps, tagOps, visibilityOps,
        )
    }

}
