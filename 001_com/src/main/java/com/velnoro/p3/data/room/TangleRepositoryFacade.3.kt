package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.ListKeyChange
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagOrdering
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.SourceListChange
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.GatedDispatch
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.app.cutover.CutoverCoordinator
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.cache.FilterResultCache
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SnapshotDao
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
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.operations.BulkSaveOperations
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.p3.data.room.operations.CrossSourceAdditionOperations
import com.velnoro.p3.data.room.operations.EstimatedAddedAtOperations
import com.velnoro.p3.data.room.operations.LibraryFolderOperations
import com.velnoro.p3.data.room.operations.LinkedPlaylistOrderOperations
import com.velnoro.p3.data.room.operations.PlaylistEntryOperations
import com.velnoro.p3.data.room.operations.PostMergePlaylistDedupOperations
import com.velnoro.p3.data.room.operations.SourceDataDeletionOperations
import com.velnoro.p3.data.room.operations.SourceVisibilityWriter
import com.velnoro.p3.data.room.operations.StatsQueryOperations
import com.velnoro.p3.data.room.operations.TagOperations
import com.velnoro.p3.data.room.operations.TagQueryOperations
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
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MergeSink
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmitter
import com.velnoro.p3.platform.matchcache.UnifiedObservationSubmitter
import kotlinx.coroutines.flow.Flow

/**
 * Implements TrackRepository and DuplicateMerger by handing work to operation objects that are
 * built lazily on first use. Constructor parameters without val are kept alive only through the
 * lazy initializers that capture them. The nullable collaborators are passed through as they are,
 * null included.
 */
internal class TangleRepositoryFacade(
    private val database: AppDatabase,
    internal val trackDao: TrackDao,
    imageDao: ImageDao,
    artistDao: ArtistDao,
    trackArtistDao: TrackArtistDao,
    genreDao: GenreDao,
    trackGenreDao: TrackGenreDao,
    tagDao: TagDao,
    entityMetadataDao: EntityMetadataDao,
    albumDao: AlbumDao,
    trackAlbumDao: TrackAlbumDao,
    albumSourceDao: AlbumSourceDao,
    tagUsageStatsDao: TagUsageStatsDao,
    trackColorDao: TrackColorDao,
    sourceInstanceDao: SourceInstanceDao,
    linkGroupDao: LinkGroupDao,
    mergeSuggestionDao: MergeSuggestionDao,
    sourceTrackDao: SourceTrackDao,
    sourceTrackTagDao: SourceTrackTagDao,
    sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    libraryFolderDao: LibraryFolderDao,
    private val logger: Logger,
    analyticsTracker: AnalyticsTracker,
    matchSubmitter: MatchSubmitter,
    mergeSink: MergeSink?,
    metadataObservationSubmitter: MetadataObservationSubmitter?,
    filterResultCache: FilterResultCache?,
    cutoverCoordinator: CutoverCoordinator,
    collectionMutationRecorder: CollectionMutationRecorder,
    gatedDispatch: GatedDispatch,
    private val sourceChangeNotifier: SourceChangeNotifier = SourceChangeNotifier(),
    savedFilterDao: SavedFilterDao,
    sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    preferencesRepository: PreferencesRepository,
    topicObserver: TopicObserver,
    unifiedObservationSubmitter: UnifiedObservationSubmitter? = null
) : TrackRepository, DuplicateMerger {

    // Taken from the database, not the constructor, so these DAOs are only fetched once visibility
    // operations are first needed.
    private val visibilityOverrideDao: VisibilityOverrideDao by lazy { database.visibilityOverrideDao() }
    private val snapshotDao: SnapshotDao by lazy { database.snapshotDao() }
    private val entityBuilders: EntityBuilders by lazy { EntityBuilders(tagDao) }
    // Shares the topic observer's dirty signals with the deletion and tag operations, so all of
    // them notify the same observers.
    private val visibilityOps: VisibilityOperations by lazy {
        VisibilityOperations(database, visibilityOverrideDao, snapshotDao, sourceTrackDao, topicObserver.trackVisibilityDirty, topicObserver.tagsDirty)
    }
    private val trackDeletionOps: TrackDeletionOperations by lazy {
        TrackDeletionOperations(database, trackDao, imageDao, trackArtistDao, trackGenreDao, tagDao, entityMetadataDao, albumDao, trackAlbumDao, tagUsageStatsDao, trackColorDao, mergeSuggestionDao, sourceTrackDao, sourceTrackTagDao, sourceTrackPlaylistPositionDao, logger, topicObserver.trackVisibilityDirty, topicObserver.tagsDirty, topicObserver.imagesDirty)
    }
    private val trackQueryOps: TrackQueryOperations by lazy {
        TrackQueryOperations(database, trackDao, tagDao, sourceTrackDao, sourceInstanceDao, entityMetadataDao, mergeSuggestionDao, tagUsageStatsDao, logger)
    }
    private val tagQueryOps: TagQueryOperations by lazy {
        TagQueryOperations(database, tagDao, trackDao, sourceTrackTagDao, sourceInstanceDao, linkGroupDao, sourceTrackPlaylistPositionDao)
    }
    private val statsQueryOps: StatsQueryOperations by lazy {
        StatsQueryOperations(database, trackDao, tagDao, sourceTrackDao, sourceTrackTagDao, sourceInstanceDao, logger)
    }
    private val collectionSyncCaptureOps: CollectionSyncCaptureOperations by lazy {
        CollectionSyncCaptureOperations(database, collectionMutationRecorder, sourceTrackDao, sourceTrackTagDao, tagDao)
    }
    // trackMergeOps is declared further down. This works only because both are lazy: the delegate
    // is resolved on first access, not in declaration order. No two lazy initializers may read
    // each other, or first access recurses without end.
    private val trackTagOps: TrackTagOperations by lazy {
        TrackTagOperations(database, tagDao, sourceTrackTagDao, sourceTrackPlaylistPositionDao, logger, topicObserver.tagsDirty, trackMergeOps, visibilityOps)
    }
    private val estimatedAddedAtOps: EstimatedAddedAtOperations by lazy {
        EstimatedAddedAtOperations(database, sourceInstanceDao, sourceTrackDao)
    }
    private val playlistEntryOps: PlaylistEntryOperations by lazy {
        PlaylistEntryOperations(database, sourceTrackPlaylistPositionDao, sourceTrackDao, tagDao, logger)
    }
    private val linkedPlaylistOrderOps: LinkedPlaylistOrderOperations by lazy {
        LinkedPlaylistOrderOperations(database, tagDao, linkGroupDao, sourceTrackTagDao, sourceTrackDao, sourceTrackPlaylistPositionDao, logger)
    }
    private val postMergePlaylistDedupOps: PostMergePlaylistDedupOperations by lazy {
        PostMergePlaylistDedupOperations(sourceTrackTagDao, tagDao, logger)
    }
    // Reuses the same trackQueryOps and trackMergeOps instances as the rest of the facade rather
    // than building its own.
    private val crossSourceAdditionOps: CrossSourceAdditionOperations by lazy {
        CrossSourceAdditionOperations(trackQueryOps, trackMergeOps)
    }
    private val sourceVisibilityWriter: SourceVisibilityWriter by lazy {
        SourceVisibilityWriter(database, sourceTrackDao, sourceInstanceDao, preferencesRepository)
    }
    private val trackWriteOps: TrackWriteOperations by lazy {
        TrackWriteOperations(database, trackDao, trackArtistDao, trackGenreDao, entityBuilders, metadataObservationSubmitter, logger, topicObserver.tracksDirty, topicObserver.artistsDirty, topicObserver.genresDirty, unifiedObservationSubmitter)
    }
    // First access also builds trackWriteOps, so bulk saves and single writes share one writer.
    private val bulkSaveOps: BulkSaveOperations by lazy {
        BulkSaveOperations(trackWriteOps, analyticsTracker, matchSubmitter, mergeSink, logger)
    }
    private val trackEnrichmentOps: TrackEnrichmentOperations by lazy {
        TrackEnrichmentOperations(
            database = database, trackDao = trackDao, artistDao = artistDao,
            trackArtistDao = trackArtistDao, trackGenreDao = trackGenreDao,
            tagDao = tagDao, albumDao = albumDao, imageDao = imageDao,
            sourceInstanceDao = sourceInstanceDao, logger = logger,
            observeTracksDirty = topicObserver.tracksDirty,
            observeArtistsDirty = topicObserver.artistsDirty,
            observeGenresDirty = topicObserver.genresDirty,
            observeImagesDirty = topicObserver.imagesDirty
        )
    }
    // Holds the shared trackTagOps instance, so building this also builds trackMergeOps and
    // visibilityOps.
    private val trackAudioAnalysisOps: TrackAudioAnalysisOperations by lazy {
        TrackAudioAnalysisOperations(
            database = database, trackDao = trackDao, tagDao = tagDao,
            sourceTrackDao = sourceTrackDao, sourceTrackTagDao = sourceTrackTagDao,
            trackTagOps = trackTagOps, logger = logger
        )
    }
    private val tagOps: TagOperations by lazy {
        TagOperations(database, tagDao, linkGroupDao, sourceTrackTagDao, sourceTrackPlaylistPositionDao, sourceTrackDao, entityMetadataDao, sourceInstanceDao, sourceInstanceDefaultTagDao, logger, topicObserver.tagsDirty)
    }
    private val trackTagQueryOps: TrackTagQueryOperations by lazy {
        TrackTagQueryOperations(database, trackDao, tagDao, sourceTrackTagDao, sourceInstanceDao)
    }
    private val trackColorOps: TrackColorOperations by lazy {
        TrackColorOperations(trackColorDao, logger, topicObserver.trackColorsDirty)
    }
    private val libraryFolderOps: LibraryFolderOperations by lazy {
        LibraryFolderOperations(libraryFolderDao, logger)
    }
    // Receives a provider rather than the facade itself, so this operation object does not hold
    // the DuplicateMerger until it asks for it. Inside the lazy lambda, this is the facade.
    private val trackMergeOps: TrackMergeOperations by lazy {
        TrackMergeOperations(trackDao, sourceTrackDao, trackQueryOps, duplicateMergerProvider = { this })
    }
    // First access builds a large part of the graph: deletion, color, tag, merge, visibility and
    // folder operations.
    private val sourceDataDeletionOps: SourceDataDeletionOperations by lazy {
        SourceDataDeletionOperations(database, sourceInstanceDao, sourceTrackDao, sourceTrackTagDao, sourceTrackPlaylistPositionDao, tagDao, logger, trackDeletionOps = trackDeletionOps, trackColorOps = trackColorOps, trackTagOps = trackTagOps, libraryFolderOps = libraryFolderOps, mergeSuggestionDao = mergeSuggestionDao, savedFilterDao = savedFilterDao, filterResultCache = filterResultCache)
    }

    // The notifier defaults to a fresh instance per facade. These flows only report changes routed
    // through this instance's notifier.
    override fun observeSourceChanges(): Flow<Long> = sourceChangeNotifier.sourceChanges

    override fun observeListChanges(): Flow<SourceListChange> = sourceChangeNotifier.listChanges

    override fun observeListKeyChanges(): Flow<ListKeyChange> =
        sourceChangeNotifier.listKeyChanges

    // afterCommit is the outer call, so it encloses the whole use of Room's writer connection. The
    // block's result is returned unchanged.
    override suspend fun <T> inWriteTransaction(block: suspend () -> T): T =
        sourceChangeNotifier.afterCommit { database.useWriterConnection { block() } }

    // Re-reads the tag first because the passed copy may be stale; failures are only logged.
    private suspend fun normalizeLinkedPlaylistOrderForPossiblyStale(
        tag: Tag,
        includeMissingItems: Boolean,
        preferSelectedPlaylistAsAnchor: Boolean
    ) {
        try {
            // Falls back to the passed tag when the lookup returns null, so normalizing still runs
            // on the possibly stale copy.
            val normalizedTagArg = tagOps.getTag(tag.source.id, tag.source.source) ?: tag
            // Passes the facade itself as the repository, so the operation reads through the same
            // lazily built components.
            linkedPlaylistOrderOps.normalizeLinkedPlaylistOrderForTag(
                normalizedTagArg,
                this@TangleRepositoryFacade,
                includeMissingItems,
                preferSelectedPlaylistAsAnchor
            )
        } catch (e: Exception) {
            // The message keys on the tag as passed in, not on the re-read copy.
            logger.errorWithThrowable(
                "LinkedPlaylistOrderOps",
                e
            ) { "Failed to normalize linked playlist order for ${TagOrdering.tagKey(tag)}: ${e.message}" }
        }
    }

}
