/*
 * Implements the track repository and duplicate merger over Room DAOs. It delegates almost every
 * call to operation objects, which are built lazily from the constructor's DAOs and handed to one
 * another. Many write methods follow one order. When
 * collectionMutationRecorder.shouldSkipCapture() returns true, the affected rows are read first.
 * The write then runs, often inside inWriteTransaction, and only on a Right are the before-rows or
 * freshly re-read rows passed to collectionSyncCaptureOps. Several playlist and tag-membership
 * writes then normalize the linked playlist order, and merges also write entity aliases from
 * absorbed to surviving sync ids. The top-level extension functions in the files below reach the
 * internal operation objects on the facade's behalf.
 */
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
import com.velnoro.p3.data.room.components.FilterHelper
import com.velnoro.p3.data.room.components.SourceResolver
import com.velnoro.p3.data.room.mappers.SourceInstanceMapper
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.operations.ManualSplitStore
import com.velnoro.p3.data.room.operations.RoomPlaylistPositionReplacer
import com.velnoro.p3.data.room.operations.TangleSourceTrackEnsurer
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.StateFlow
import arrow.core.Either
import androidx.room3.immediateTransaction
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisCandidate
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PagingRefresher
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.PlaylistRow
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceUtils
import com.velnoro.djlibrary.domain.core.TrackAttributePresence
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.SortFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate
import com.velnoro.djlibrary.domain.core.ListCreationTarget
import com.velnoro.djlibrary.domain.core.TagType
import arrow.core.getOrElse
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Instant
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.djlibrary.domain.core.PlaylistMove
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.SourcedTrack
import kotlin.time.Clock
import kotlin.jvm.internal.Ref
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import com.velnoro.djlibrary.domain.core.DefaultTagId
import com.velnoro.djlibrary.domain.core.PlaylistOccurrenceKey
import com.velnoro.djlibrary.domain.core.PlaylistQueryStats
import com.velnoro.djlibrary.domain.core.QueryStats
import com.velnoro.djlibrary.domain.core.SourceStats
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TagQueryStats
import com.velnoro.djlibrary.domain.core.TrackColor
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.djlibrary.domain.core.UserVisibilityOverride
import com.velnoro.app.domain.filtering.FilterCategory
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity

/**
 * Holds the DAOs and collaborators. Each operation object below is a lazy property, so one
 * instance is built on first use and then shared by every method and every other operation object
 * that reads it. sourceChangeNotifier defaults to a new notifier. mergeSink and
 * unifiedObservationSubmitter may be null and are passed on as they are.
 */
@Singleton
@Suppress("ForbiddenComment")
class TangleRepositoryFacade internal constructor(
    internal val database: AppDatabase,
    internal val trackDao: TrackDao,
    private val imageDao: ImageDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val tagDao: TagDao,
    private val entityMetadataDao: EntityMetadataDao,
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
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val logger: Logger,
    private val analyticsTracker: AnalyticsTracker,
    private val matchSubmitter: MatchSubmitter,
    private val mergeSink: MergeSink?,
    private val metadataObservationSubmitter: MetadataObservationSubmitter,
    private val filterResultCache: FilterResultCache,
    internal val cutoverCoordinator: CutoverCoordinator,
    private val collectionMutationRecorder: CollectionMutationRecorder,
    private val gatedDispatch: GatedDispatch,
    private val sourceChangeNotifier: SourceChangeNotifier = SourceChangeNotifier(),
    private val savedFilterDao: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val preferencesRepository: PreferencesRepository,
    private val topicObserver: TopicObserver,
    private val unifiedObservationSubmitter: UnifiedObservationSubmitter? = null,
) : TrackRepository, DuplicateMerger {
    // The operation wiring reads these collaborators under their own names.
    private val metadataDao = entityMetadataDao
    private val analytics = analyticsTracker
    private val matchCacheClient = matchSubmitter
    private val syncMergeBatchReporter = mergeSink
    private val collectionSyncCaptureScheduler = gatedDispatch
    private val dataChanges = topicObserver
    // Taken from the database on first use rather than injected. It feeds EntityBuilders,
    // VisibilityOperations, SourceVisibilityWriter and TrackWriteOperations.
    private val visibilityOverrideDao by lazy { database.visibilityOverrideDao }

    // Used only by permanentlyDeleteTag, to read a tag's snapshot before deletion.
    // collectionSyncCaptureOps calls getSnapshotDao itself instead of using this field.
    private val snapshotDao by lazy { getSnapshotDao(database) }

    // Must stay lazy because its arguments include sourceResolver and readMode, which are declared
    // further down. Kotlin runs property initializers in declaration order, and a lazy block runs
    // only on first access, after construction has finished.
    private val entityBuilders by lazy {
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

    // The operation objects refer forward to one another. visibilityOps needs
    // collectionSyncCaptureOps, trackDeletionOps needs visibilityOps, and entityBuilders calls
    // back into trackDeletionOps. These references resolve because each property is lazy.
    private val visibilityOps by lazy { VisibilityOperations(visibilityOverrideDao, collectionSyncCaptureOps) }

    // The same instance is used by entityBuilders' purge callback, tagOps, trackMergeOps and
    // sourceDataDeletionOps.
    private val trackDeletionOps by lazy {
        TrackDeletionOperations(
            trackDao, sourceTrackDao, trackGenreDao, trackArtistDao, metadataDao,
            mergeSuggestionDao, visibilityOps, collectionSyncCaptureOps,
        )
    }

    // Serves the track reads and paged track sources. It receives the filter result cache,
    // dataChanges (the topic observer) and the readMode flow, as tagQueryOps does.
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

    // Serves the query, tag and source statistics that the stats methods below forward to it.
    private val statsQueryOps by lazy { StatsQueryOperations(trackDao, tagDao, sourceTrackDao, logger, readMode) }

    /**
     * Captures Tangle-owned collection facts into the sync outbox.
     */
    private val collectionSyncCaptureOps by lazy {
        // Most recording calls in this class go through this object: recordTag,
        // recordTagMemberships, recordTrackGraph, the playlist and link-group records, and the
        // rest. It also receives the mutation recorder and the gated dispatcher used for capture
        // scheduling.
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

    // Gets its own TangleSourceTrackEnsurer. playlistEntryOps builds a second one over the same
    // two DAOs.
    private val trackTagOps by lazy {
        TrackTagOperations(sourceTrackTagDao, sourceTrackPlaylistPositionDao, sourceTrackDao, tagDao, tagUsageStatsDao, metadataDao, sourceChangeNotifier, crossSourceAdditionOps,
            TangleSourceTrackEnsurer(sourceTrackDao, trackDao))
    }

    private val estimatedAddedAtOps by lazy {
        EstimatedAddedAtOperations(sourceTrackDao, sourceTrackPlaylistPositionDao, tagDao)
    }

    // Internal so that the extension functions in the other files can call it. It also receives
    // the database's syncMetaDao and a position replacer built over the database.
    internal val playlistEntryOps by lazy {
        PlaylistEntryOperations(
            sourceTrackPlaylistPositionDao, sourceTrackTagDao, sourceTrackDao,
            sourceChangeNotifier,
            RoomPlaylistPositionReplacer(database),
            TangleSourceTrackEnsurer(sourceTrackDao, trackDao),
            database.syncMetaDao, sourceInstanceDao,
        )
    }

    // Shares playlistEntryOps with the facade and is itself handed to trackMergeOps.
    private val linkedPlaylistOrderOps by lazy {
        LinkedPlaylistOrderOperations(
            tagDao, entityBuilders, playlistEntryOps, sourceChangeNotifier, logger,
            // Suspend callback into this facade, so each position rewrite is captured for sync.
            { tag, rewrite -> withPlaylistPositionsCapture(tag, rewrite) },
        )
    }

    // Passed only to trackMergeOps, which runs it after merges.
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

    // Shared by trackTagOps, tagOps and promotePendingAdditionsForSource.
    private val crossSourceAdditionOps by lazy {
        CrossSourceAdditionOperations(
            sourceTrackTagDao, sourceTrackPlaylistPositionDao, tagDao, sourceTrackDao, sourceChangeNotifier,
            logger,
        )
    }

    // Passed only to trackWriteOps.
    private val sourceVisibilityWriter by lazy { SourceVisibilityWriter(metadataDao, visibilityOverrideDao) }

    // Building this also builds trackTagOps and trackMergeOps, which it receives. bulkSaveOps then
    // wraps it together with trackTagOps.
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

    private val bulkSaveOps by lazy { BulkSaveOperations(trackTagOps, trackWriteOps, sourceChangeNotifier) }

    private val trackEnrichmentOps by lazy {
        TrackEnrichmentOperations(trackDao, sourceTrackDao, imageDao, metadataDao)
    }

    private val trackAudioAnalysisOps by lazy {
        TrackAudioAnalysisOperations(database, sourceTrackDao, trackDao)
    }

    // Used for tag writes and also, from the facade, to re-read a tag after a write so that the
    // stored copy, not the argument, is what gets recorded.
    private val tagOps by lazy {
        TagOperations(
            trackDao, tagDao, linkGroupDao, metadataDao, sourceTrackTagDao,
            sourceTrackPlaylistPositionDao, entityBuilders, sourceChangeNotifier,
            trackDeletionOps, sourceResolver, crossSourceAdditionOps, analytics, visibilityOps, readMode,
        )
    }

    // Receives tagOps for the link-aware and effective-tag track queries.
    private val trackTagQueryOps by lazy { TrackTagQueryOperations(trackDao, sourceTrackPlaylistPositionDao, entityBuilders, tagOps) }

    private val trackColorOps by lazy { TrackColorOperations(trackColorDao) }

    private val libraryFolderOps by lazy { LibraryFolderOperations(libraryFolderDao, sourceChangeNotifier, readMode) }

    // Internal because mergeTracksOperation and mergeTracksBatchOperation call it. Its
    // ManualSplitStore is built inline from the database's trackSplitPairDao.
    internal val trackMergeOps by lazy {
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

    // Gets its own SourceInstanceMapper; sourceResolver is built with a separate one.
    private val sourceDataDeletionOps by lazy {
        SourceDataDeletionOperations(
            sourceTrackDao, sourceInstanceDao,
            SourceInstanceMapper(), entityBuilders, sourceChangeNotifier, trackDeletionOps,
            tagQueryOps, tagOps, visibilityOps,
        )
    }

    // The three observe methods expose sourceChangeNotifier's flows. The operation objects built
    // with that notifier, and the visibility override setters below, pass changes to it.
    override fun observeSourceChanges(): Flow<Long> = sourceChangeNotifier.sourceChanges

    override fun observeListChanges(): Flow<SourceListChange> = sourceChangeNotifier.listChanges

    override fun observeListKeyChanges(): Flow<ListKeyChange> =
        sourceChangeNotifier.listKeyChanges

    // afterCommit is the outer call, so it encloses the whole use of Room's writer connection. The
    // block runs in an immediate transaction there, and its result is returned unchanged.
    override suspend fun <T> inWriteTransaction(block: suspend () -> T): T =
        sourceChangeNotifier.afterCommit { database.useWriterConnection { it.immediateTransaction { block() } } }

    // Re-reads the tag first because the passed copy may be stale; failures are only logged.
    private suspend fun normalizeLinkedPlaylistOrderForPossiblyStale(
        tag: Tag,
        includeMissingItems: Boolean,
        preferSelectedPlaylistAsAnchor: Boolean
    ) {
        try {
            // Looks the tag up by its id at source and its source. If no stored tag is found, the
            // passed copy is used as it is.
            val normalizedTagArg = tagOps.getTag(tag.source.id, tag.source.source) ?: tag
            // Passes this facade so that the ordering code can call back into the repository.
            linkedPlaylistOrderOps.normalizeLinkedPlaylistOrderForTag(
                normalizedTagArg,
                this@TangleRepositoryFacade,
                includeMissingItems,
                preferSelectedPlaylistAsAnchor
            )
        } catch (e: Exception) {
            // The error is logged with the tag key and then swallowed, so the caller's own result
            // is never changed by a failed normalization.
            logger.errorWithThrowable(
                "LinkedPlaylistOrderOps",
                e
            ) { "Failed to normalize linked playlist order for ${TagOrdering.tagKey(tag)}: ${e.message}" }
        }
    }

/**
 * Tangle track repository backed by Room.
 */

    private val sourceResolver = SourceResolver(sourceInstanceDao, SourceInstanceMapper())

    // The StateFlow itself, not a snapshot of its value, is handed to the query, filter, tag and
    // folder operations.
    private val readMode: StateFlow<ReadMode> = cutoverCoordinator.readMode

    // Built eagerly. It is used by the lazy trackQueryOps and tagQueryOps, which run only after
    // this line has set it.
    private val filterHelper = FilterHelper(tagDao, readMode)


    // Normalizes the linked playlist order only when the preceding operation succeeded.
    private suspend fun withLinkedPlaylistNormalization(
        result: Either<Marker, Unit>,
        tag: Tag,
        includeMissingItems: Boolean,
        preferSelectedPlaylistAsAnchor: Boolean = false,
    ): Either<Marker, Unit> = result.also {
        // The return value is always `result`. Normalization errors are logged inside and cannot
        // turn a Right into a Left.
        if (it is Either.Right) {
            normalizeLinkedPlaylistOrderForPossiblyStale(
                tag = tag,
                includeMissingItems = includeMissingItems,
                preferSelectedPlaylistAsAnchor = preferSelectedPlaylistAsAnchor,
            )
        }
    }

    // ── Repository delegation ────────────────────────────────────────────────

    override suspend fun getAllTracks(filterNode: FilterNode): Either<String, List<EntangledTrack>> =
        trackQueryOps.getAllTracks(filterNode)

    override suspend fun getAllTracksBySource(source: Source): Either<String, List<EntangledTrack>> =
        trackQueryOps.getAllTracksBySource(source)

    override fun getAllTracksByTag(tag: Tag): Flow<List<EntangledTrack>> =
        trackQueryOps.getAllTracksByTag(tag)

    override suspend fun getTrackIdsByTags(tags: List<Tag>): Map<Tag, Set<Long>> =
        trackQueryOps.getTrackIdsByTags(tags)

    // Not part of the repository interface. It reads through trackTagQueryOps, which also follows
    // the tag's links.
    fun getAllTracksByTagAndLinks(tag: Tag): Flow<List<EntangledTrack>> =
        trackTagQueryOps.getAllTracksByTagAndLinks(tag)

    override fun getAllTracksByEffectiveTag(anchorTag: Tag): Flow<List<EntangledTrack>> =
        trackTagQueryOps.getAllTracksByEffectiveTag(anchorTag)

    override fun getPagedTracks(sortFilter: SortFilter?, scope: CoroutineScope?): PagingRefresher<EntangledTrack> =
        trackQueryOps.getPagedTracks(sortFilter, scope)

    override fun getPagedPlaylistTracks(
        tag: Tag,
        sortFilter: SortFilter?,
        scope: CoroutineScope?,
    ): PagingRefresher<PlaylistRow> = trackQueryOps.getPagedPlaylistTracks(tag, sortFilter, scope)

    override suspend fun getTrackById(trackId: Long): EntangledTrack? =
        trackQueryOps.getTrackById(trackId)

    override fun observeTrackById(trackId: Long): Flow<EntangledTrack?> =
        trackQueryOps.observeTrackById(trackId)

    override suspend fun getAllTracksBySourceAndDirectory(
        source: Source,
        directory: String,
    ): Either<String, List<EntangledTrack>> =
        trackQueryOps.getAllTracksBySourceAndDirectory(source, directory)

    override suspend fun getTrackIdsBySourceInstance(source: Source): Either<Marker, List<Long>> =
        trackQueryOps.getTrackIdsBySourceInstance(source)

    override suspend fun findTrackIdBySource(source: Source, idAtSource: String): Long? =
        trackQueryOps.findTrackIdBySource(source, idAtSource)

    override suspend fun findTrackIdsBySource(source: Source, idsAtSource: Collection<String>): Map<String, Long> =
        trackQueryOps.findTrackIdsBySource(source, idsAtSource)

    override suspend fun getTrackIdsAtSource(source: Source): List<Pair<String, Long>> =
        trackQueryOps.getTrackIdsAtSource(source)

    override suspend fun getTracksByIds(trackIds: Collection<Long>): Map<Long, EntangledTrack> =
        trackQueryOps.getTracksByIds(trackIds)

    override suspend fun findTrackIdCandidates(title: String, artists: List<String>): List<Long> =
        trackQueryOps.findTrackIdCandidates(title, artists)

    override suspend fun getTrackSyncId(trackId: Long): String? =
        trackQueryOps.getTrackSyncId(trackId)

    override suspend fun findTrackIdBySyncId(syncId: String): Long? =
        trackQueryOps.findTrackIdBySyncId(syncId)

    override suspend fun enrichTrackMetadata(
        trackId: Long,
        releaseDate: LocalDate?,
        recordLabel: String?,
    ): Boolean = trackEnrichmentOps.enrichTrackMetadata(trackId, releaseDate, recordLabel)

    override suspend fun findTracksNeedingAlbumEnrichment(source: Source): Map<String, String> =
        trackEnrichmentOps.findTracksNeedingAlbumEnrichment(source)

    override suspend fun getSourceTrackMetadata(
        source: Source,
        keys: Set<String>,
    ): Map<String, Map<String, String>> = trackEnrichmentOps.getSourceTrackMetadata(source, keys)

    override suspend fun addSourceTrackMetadata(
        source: Source,
        metadataByIdAtSource: Map<String, List<Metadata>>,
        replaceKeys: Set<String>,
    ): Int = inWriteTransaction {
        // All metadata for all ids at source is written in one write transaction. An exception
        // rolls the whole batch back, and the Int from the operation is returned unchanged.
        trackEnrichmentOps.addSourceTrackMetadata(
            source = source,
            metadataByIdAtSource = metadataByIdAtSource,
            replaceKeys = replaceKeys,
        )
    }

    override suspend fun findEligibleBandcampAudioAnalysisCandidates(
        source: Source.Bandcamp?,
    ): List<TrackAudioAnalysisCandidate> =
        trackAudioAnalysisOps.findEligibleBandcampAudioAnalysisCandidates(source)

    override suspend fun fillMissingSourceTrackAudioAnalysis(
        sourceTrackId: Long,
        bpm: Float?,
        key: String?,
    ): Boolean = trackAudioAnalysisOps.fillMissingSourceTrackAudioAnalysis(
        sourceTrackId = sourceTrackId,
        bpm = bpm,
        key = key,
    )

    override suspend fun fillMissingTrackBpmKey(
        trackId: Long,
        bpm: Float?,
        key: String?,
    ): Boolean = trackEnrichmentOps.fillMissingTrackBpmKey(
        trackId = trackId,
        bpm = bpm,
        key = key,
    )

    override suspend fun fillMissingTrackCover(trackId: Long, coverUrl: String): Boolean =
        trackEnrichmentOps.fillMissingTrackCover(trackId, coverUrl)

    suspend fun findRekordboxFileRootId(trackId: Long): String? =
        trackQueryOps.findRekordboxFileRootId(trackId)

    // Maps each Rekordbox source type to its entity form for the DAO query. toSet then drops any
    // URI returned more than once.
    suspend fun getKnownRekordboxStreamingCompanionUris(): Set<String> =
        sourceTrackDao.getCompanionStreamingUris(SourceUtils.rekordboxSourceTypes.map { it.toEntity() }).toSet()

    override suspend fun applyVisibilityUpdates(updates: List<PendingSourceVisibilityUpdate>) {
        // Not wrapped in inWriteTransaction, and nothing is recorded in this method.
        trackWriteOps.applyVisibilityUpdates(updates)
    }

    override suspend fun hasAnyTracks(): Boolean =
        trackQueryOps.hasAnyTracks()

    override suspend fun getTrackAttributePresence(): TrackAttributePresence =
        trackQueryOps.getTrackAttributePresence()

    // ── Tag delegation ───────────────────────────────────────────────────────

    override fun getPagedTags(sortFilter: SortFilter): PagingRefresher<Tag> =
        tagQueryOps.getPagedTags(sortFilter)

    override suspend fun getAllTags(sortFilter: SortFilter?): Either<String, List<Tag>> =
        tagQueryOps.getAllTags(sortFilter)

    override suspend fun getTagsForTracksMatchingFilter(filterNode: FilterNode): Either<String, List<Tag>> =
        tagQueryOps.getTagsForTracksMatchingFilter(filterNode)

    override fun observeAllTags(sortFilter: SortFilter?): Flow<List<Tag>> =
        tagQueryOps.observeAllTags(sortFilter)

    override fun getRankedTags(): Flow<List<Tag>> =
        tagQueryOps.getRankedTags()

    suspend fun getTagIndexInQuery(tagKey: String, sortFilter: SortFilter): Int? =
        tagQueryOps.getTagIndexInQuery(tagKey, sortFilter)

    override suspend fun hasAnyTags(): Boolean =
        tagQueryOps.hasAnyTags()

    override fun observeTag(idAtSource: String, source: Source): Flow<Tag?> =
        tagOps.observeTag(idAtSource, source)

    override suspend fun getTag(idAtSource: String, source: Source): Tag? =
        tagOps.getTag(idAtSource, source)

    override fun observeSiblingTags(tag: Tag): Flow<List<Tag>> =
        tagOps.observeSiblingTags(tag)

    // Forwards to tagOps.getTagsInGroup under the repository's name.
    override suspend fun getTagsByLinkGroupId(linkGroupId: Long): List<Tag> =
        tagOps.getTagsInGroup(linkGroupId)

// Tag operations that create, save, update and replace tags, and record each change
// for collection synchronisation.

    /**
     * onRight runs only on Right, so a failed create records nothing; it records the returned tag
     * rather than the argument.
     */
    override suspend fun createTag(tag: Tag): Either<Marker, Tag> =
        tagOps.createTag(tag).onRight { t -> collectionSyncCaptureOps.recordTag(t) }

    // One call can return several tags. Each tag in the returned list is recorded, and nothing is
    // recorded on a Left.
    override suspend fun createNewTag(
        name: String,
        sources: List<Source>,
        type: TagType,
        creationTargets: List<ListCreationTarget>,
    ): Either<Marker, List<Tag>> =
        tagOps.createNewTag(name, sources, type, creationTargets).onRight { tags ->
            tags.forEach { collectionSyncCaptureOps.recordTag(it) }
        }

    // After a Right, the argument tag is recorded as it was passed in, not re-read from the
    // database.
    override suspend fun saveTag(tag: Tag): Either<Marker, Unit> =
        tagOps.saveTag(tag).onRight { collectionSyncCaptureOps.recordTag(tag) }

    // Like saveTag: the passed tag is recorded only after a Right.
    override suspend fun updateTag(tag: Tag): Either<Marker, Unit> =
        tagOps.updateTag(tag).onRight { collectionSyncCaptureOps.recordTag(tag) }

    // A replacement that changes the tag's database key runs inside the mutation recorder.
    override suspend fun replaceTag(old: Tag, tag: Tag): Either<Marker, Unit> =
        if (old.toDbKey() != tag.toDbKey()) {
            // Both branches run the same capture helper. They differ only in whether
            // collectionMutationRecorder.runAtDepth encloses it.
            collectionMutationRecorder.runAtDepth { replaceTagCapturingIfOn(old, tag) }
        } else {
            replaceTagCapturingIfOn(old, tag)
        }

    // ── Tags ──────────────────────────────────────────────────────────────────

    // Thrown inside the write transaction so that a rejected discard rolls it back.
    private class DiscardPendingCreationRolledBack : RuntimeException()

    private suspend fun replaceTagCapturingIfOn(old: Tag, tag: Tag): Either<Marker, Unit> {
        // Capture pre-state only when capture is active, before TagOperations changes it.
        val capture = collectionMutationRecorder.shouldSkipCapture()
        val keyOld = old.toDbKey()
        /**
         * Both reads use the old tag's key, before tagOps.replaceTag runs. The rows are passed to
         * recordTagReplacement together with the old and new tags.
         */
        val sourceLinks = if (capture) sourceTrackTagDao.getByTag(keyOld.tagSource, keyOld.sourceId, keyOld.tagIdAtSource) else emptyList()
        val playlistPlacements = if (capture) sourceTrackPlaylistPositionDao.getByPlaylist(keyOld.tagSource, keyOld.sourceId, keyOld.tagIdAtSource) else emptyList()

        val result = tagOps.replaceTag(old, tag)
        /**
         * Recorded only when the replacement returned Right; a Left returns the pre-read rows
         * unused.
         */
        if (capture && result is Either.Right) {
            collectionSyncCaptureOps.recordTagReplacement(old, tag, sourceLinks, playlistPlacements)
        }
        return result
    }

    override suspend fun recordSnapshotForCollectionSync(
        source: Source,
        tagIdAtSource: String,
        deleted: Boolean,
    ) {
        // Only the source's numeric id, not its type, is passed to the capture call.
        collectionSyncCaptureOps.recordSnapshotForCollectionSync(source.id, tagIdAtSource, deleted)
    }

    // No capture code in this class runs here. Whether writes inside the block are recorded
    // depends on how the recorder treats the raised depth.
    override suspend fun <T> withoutCollectionSyncCapture(block: suspend () -> T): T =
        collectionMutationRecorder.withIncrementedDepth(block)

    override suspend fun discardPendingCreation(tag: Tag): Either<Marker, Unit> {
        // Only DiscardPendingCreationRolledBack is caught; any other exception from the
        // transaction reaches the caller.
        try {
            inWriteTransaction {
                // Read inside the transaction before the discard, so the groups describe the state
                // the discard starts from.
                val groupsBefore = linkGroupsBeforeChange(listOf(tag))
                // Any Left, whatever its value, becomes DiscardPendingCreationRolledBack. The
                // transaction is rolled back, and the catch below returns Left(Marker.instance),
                // so the original Left value is not passed on.
                tagOps.discardPendingCreation(tag, DiscardPendingCreationResult(this)::invoke).getOrElse { throw DiscardPendingCreationRolledBack() }
                // Reached only when the discard succeeded; a Left aborts the transaction above.
                recordLinkGroupsAfterChange(groupsBefore)
            }
        } catch (_: DiscardPendingCreationRolledBack) {
            return Either.Left(Marker.instance)
        }
        return Either.Right(Unit)
    }

    override suspend fun markTagAsPendingDeletion(tag: Tag): Either<Marker, Unit> =
        inWriteTransaction {
            // Read inside the transaction, before the tag is marked, so the tag's former link
            // group is known.
            val groupsBefore = linkGroupsBeforeChange(listOf(tag))
            val result = tagOps.markTagAsPendingDeletion(tag, MarkTagAsPendingDeletion(this)::invoke)
            result.getOrElse { return@inWriteTransaction result } // Left unchanged; no link mutation
            // The recording steps run inside the transaction here, unlike createTag and saveTag,
            // which record after tagOps has returned.
            recordLinkGroupsAfterChange(groupsBefore)
            // Record the tag as stored after the mutation.
            tagOps.getTag(tag.id, tag.source.source)?.let { tombstone ->
                collectionSyncCaptureOps.recordTag(tombstone)
            }
            result
        }

// This excerpt is one part of the class TangleRepositoryFacade. It holds the tag restore,
// link and unlink operations, which record the affected tags and link groups for collection
// sync; link and unlink run their writes inside a write transaction. The members it relies on,
// declared elsewhere:
//   private fun collectionSyncCaptureOps: CollectionSyncCaptureOperations
//   private fun tagOps: TagOperations
//   suspend fun <T> inWriteTransaction(block: suspend () -> T): T
//   private suspend fun normalizeLinkedPlaylistOrderForPossiblyStale(tag: Tag, includeMissingItems: Boolean, preferSelectedPlaylistAsAnchor: Boolean)
//   private suspend fun linkGroupsBeforeChange(tags: List<Tag>): List<Pair<LinkGroupEntity, List<TagEntity>>>
//   private suspend fun recordLinkGroupsAfterChange(groupsBefore: List<Pair<LinkGroupEntity, List<TagEntity>>>)

    override suspend fun restoreTag(tag: Tag): Either<Marker, Unit> {
        // Records the argument tag after a Right, without re-reading it.
        return tagOps.restoreTag(tag).onRight {
            collectionSyncCaptureOps.recordTag(tag)
        }
    }

    override suspend fun linkTags(tags: List<Tag>): Either<Marker, Unit> {
        return inWriteTransaction {
            // Read inside the transaction before linking, so the groups the tags belonged to
            // beforehand are known and recorded again after the change.
            val affectedGroupsBefore = linkGroupsBeforeChange(tags)
            val result = tagOps.linkTags(tags)
            // A Left returns before any recording; the transaction block ends normally rather than
            // throwing.
            if (result.isLeft()) return@inWriteTransaction result
            recordLinkGroupsAfterChange(affectedGroupsBefore)
            // Each tag is re-read so that the stored copy, including its new linkGroupId, is
            // recorded along with that group. A tag that cannot be found is skipped.
            tags.forEach { tag ->
                tagOps.getTag(tag.id, tag.source.source)?.let { updated ->
                    collectionSyncCaptureOps.recordTag(updated)
                    updated.linkGroupId?.let { id ->
                        collectionSyncCaptureOps.recordLinkGroup(id)
                    }
                }
            }
            result
        }.onRight {
            // Runs after the transaction has returned, and only on Right. With an empty tag list
            // there is no first tag and no normalization; otherwise only the first tag is passed.
            tags.firstOrNull()?.let {
                normalizeLinkedPlaylistOrderForPossiblyStale(
                    it,
                    includeMissingItems = true,
                    preferSelectedPlaylistAsAnchor = false,
                )
            }
        }
    }

    override suspend fun unlinkTag(tag: Tag): Either<Marker, Unit> {
        return inWriteTransaction {
            // Read inside the transaction before unlinking, so the group the tag is leaving is
            // recorded afterwards.
            val affectedGroupsBefore = linkGroupsBeforeChange(listOf(tag))
            val result = tagOps.unlinkTag(tag)
            if (result.isLeft()) return@inWriteTransaction result
            recordLinkGroupsAfterChange(affectedGroupsBefore)
            // Only the re-read tag is recorded here. No link group id is recorded from it, because
            // the former group is covered by recordLinkGroupsAfterChange.
            tagOps.getTag(tag.id, tag.source.source)?.let { updated ->
                collectionSyncCaptureOps.recordTag(updated)
            }
            result
        }
    }

// Helpers that read link groups and their tags before a change
// and record them again afterwards.

    private suspend fun linkGroupsBeforeChange(
        refs: List<Tag>,
    ): List<Pair<LinkGroupEntity, List<TagEntity>>> {
        // When shouldSkipCapture returns false nothing is read, and recordLinkGroupsAfterChange
        // then loops over an empty list.
        if (!collectionMutationRecorder.shouldSkipCapture()) return emptyList()

        // Example: tags A and B in group 7 and tag C in no group give [7, 7], since C's null is
        // dropped. distinct reduces this to [7], so one pair of group 7 and its current tags is
        // returned. A group id with no row is also dropped.
        return refs.mapNotNull { ref ->
            val key = ref.toDbKey()
            val tagEntity = tagDao.getTag(key.tagSource, key.sourceId, key.tagIdAtSource)
            tagEntity?.linkGroupId
        }
            .distinct()
            .mapNotNull { id -> linkGroupDao.getById(id) }
            .map { linkGroup -> linkGroup to tagDao.getTagsInGroup(linkGroup.id) }
    }

    private suspend fun recordLinkGroupsAfterChange(
        groupsBefore: List<Pair<LinkGroupEntity, List<TagEntity>>>,
    ) {
        // Each former group is recorded first. Then every tag that was in it beforehand is re-read
        // by its key and recorded with the group's uuid as leftLinkGroupUuid, and a former member
        // that no longer exists is skipped.
        for ((linkGroup, refsBefore) in groupsBefore) {
            collectionSyncCaptureOps.recordLinkGroupAfterChange(linkGroup)
            for (ref in refsBefore) {
                tagDao.getTag(ref.tagSource, ref.sourceId, ref.tagIdAtSource)?.let {
                    collectionSyncCaptureOps.recordTagEntity(
                        entity = it,
                        leftLinkGroupUuid = linkGroup.uuid,
                    )
                }
            }
        }
    }

    override suspend fun permanentlyDeleteTag(idAtSource: String, source: Source): Either<Marker, Unit> {
        // The tag's rows are read before deletion so the removal can be recorded afterwards.
        val capture = collectionMutationRecorder.shouldSkipCapture()
        // Reads the tag by the source's entity type, source id and id at source. If no row exists,
        // no further pre-state is read, and nothing is recorded even when the delete returns
        // Right.
        val deletedTag = if (capture) tagDao.getTag(source.type.toEntity(), source.id, idAtSource) else null
        val deletedDirectTags = if (capture && deletedTag != null) {
            sourceTrackTagDao.getByTag(deletedTag.tagSource, deletedTag.sourceId, deletedTag.tagIdAtSource)
        } else null
        val deletedPlaylistPositions = if (capture && deletedTag != null) {
            sourceTrackPlaylistPositionDao.getByPlaylist(deletedTag.tagSource, deletedTag.sourceId, deletedTag.tagIdAtSource)
        } else null
        // The tag's snapshot row, if any, is also read before deletion so that its removal can be
        // recorded.
        val deletedSnapshot = if (capture && deletedTag != null) snapshotDao.get(deletedTag.sourceId, deletedTag.tagIdAtSource) else null
        val outcome = tagOps.permanentlyDeleteTag(idAtSource, source)
        // Everything recorded here was read before the delete: the tag row marked deleted, its
        // direct memberships and playlist positions as removals, and the snapshot if one existed.
        if (capture && outcome is Either.Right && deletedTag != null) {
            collectionSyncCaptureOps.recordTagEntity(deletedTag, deleted = true)
            collectionSyncCaptureOps.recordTagMembershipChangesAfterRemoval(
                deletedDirectTags.orEmpty(),
                deletedPlaylistPositions.orEmpty(),
            )
            deletedSnapshot?.let { collectionSyncCaptureOps.recordSnapshotEntity(it, deleted = true) }
        }
        return outcome
    }

    // Dangling tracks are removed first, and a Left stops there without deleting the tag.
    // tag.source.id is passed as the id at source, as in the getTag calls elsewhere in this class.
    override suspend fun permanentlyDeleteTagAndDanglingTracks(tag: Tag): Either<Marker, Unit> =
        when (val danglingResult = tagOps.deleteDanglingTracksForTag(tag)) {
            is Either.Left -> danglingResult
            is Either.Right -> permanentlyDeleteTag(tag.source.id, tag.source.source)
        }

    override suspend fun getTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>> = tagOps.getTagsForTracks(trackIds)

    override suspend fun getCommonTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>> = tagOps.getCommonTagsForTracks(trackIds)

    override suspend fun getAllTagsForSource(source: Source): Either<String, List<Tag>> = tagOps.getAllTagsForSource(source)

// This excerpt shows one section of the facade that implements the track repository and the
// duplicate merger. This section covers adding, re-scoping and removing tag memberships on
// tracks, wrapping each write in a transaction and recording the resulting membership changes.
// Members used here and declared in other parts of the class:
//   private val collectionSyncCaptureOps: CollectionSyncCaptureOperations
//   private val trackTagOps: TrackTagOperations
//   suspend fun <T> inWriteTransaction(block: suspend () -> T): T
//   suspend fun withLinkedPlaylistNormalization(either: Either<Marker, Unit>, tag: Tag, normalizeLinked: Boolean, skipRefresh: Boolean): Either<Marker, Unit>
//   private suspend fun withTagMembershipRemovalCapture(trackIds: List<Long>, tag: Tag, block: suspend () -> Either<Marker, Unit>): Either<Marker, Unit>

    // ── Tag operations (delegated to TrackTagOperations) ─────────────────────

    override suspend fun addOrRescopeTag(
        trackId: Long,
        trackIdAtSource: String?,
        tag: Tag,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?
    ): Either<Marker, Unit> {
        // The membership is recorded after the transaction has committed, outside it, and only on
        // Right. Normalization of the linked playlist order follows, also only on Right.
        val r = inWriteTransaction { trackTagOps.addOrRescopeTag(trackId, trackIdAtSource, tag, beforeTrackId, beforeTrackIdAtSource) }
        if (r is Either.Right) collectionSyncCaptureOps.recordTagMemberships(listOf(trackId), tag)
        return withLinkedPlaylistNormalization(r, tag, includeMissingItems = true)
    }

    override suspend fun addOrRescopeTagBatch(trackId: Long, instanceIds: List<String>, tag: Tag): Either<Marker, Unit> {
        // Same sequence as addOrRescopeTag, for several instance ids of one track. Only the track
        // id is passed to the membership record.
        val r = inWriteTransaction { trackTagOps.addOrRescopeTagBatch(trackId, instanceIds, tag) }
        if (r is Either.Right) collectionSyncCaptureOps.recordTagMemberships(listOf(trackId), tag)
        return withLinkedPlaylistNormalization(r, tag, includeMissingItems = true)
    }

    override suspend fun removeTag(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String,
        inboundPlatformSync: Boolean
    ): Either<Marker, Unit> = withTagMembershipRemovalCapture(listOf(trackId), tag) {
        // Removals go through withTagMembershipRemovalCapture. It snapshots this tag's rows for
        // the track before the removal and records them as removed after a Right.
        trackTagOps.removeTag(trackId, tag, trackIdAtSource, inboundPlatformSync)
    }

    override suspend fun removeAllInstancesOfTag(trackId: Long, tag: Tag):
        Either<Marker, Unit> = withTagMembershipRemovalCapture(listOf(trackId), tag) {
        trackTagOps.removeAllInstancesOfTag(trackId, tag)
    }

    override suspend fun addTagToTracks(
        tracks: List<TrackAddToTagRequest>,
        tag: Tag,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int,
        inboundPlatformSync: Boolean,
    ): Either<Marker, Unit> {
        // All requested tracks are added in one transaction. The membership record afterwards
        // covers the track id of every request.
        val result = inWriteTransaction {
            trackTagOps.addTagToTracks(
                tracks,
                tag,
                beforeTrackId,
                beforeTrackIdAtSource,
                beforeTrackIdOccurrence,
                inboundPlatformSync = inboundPlatformSync,
            )
        }
        if (result is Either.Right) collectionSyncCaptureOps.recordTagMemberships(tracks.map { it.trackId }, tag)
        // Inbound platform sync skips normalization of the linked playlist order and returns the
        // result as it is.
        return if (inboundPlatformSync) result else withLinkedPlaylistNormalization(result, tag, includeMissingItems = true)
    }

    override suspend fun addSyncedTracksToPlaylist(
        tracks: List<TrackAddToTagRequest>,
        tag: Tag,
    ): Either<Marker, Unit> {
        val result = inWriteTransaction {
            // No before-track anchor is given (null ids and occurrence 0), and the linked playlist
            // order is not normalized afterwards.
            trackTagOps.addTagToTracks(tracks, tag, null, null, 0, true, false)
        }
        if (result is Either.Right) collectionSyncCaptureOps.recordTagMemberships(tracks.map { it.trackId }, tag)
        return result
    }

    override suspend fun getEstimatedAddedAts(source: Source): Map<String, Instant> =
        estimatedAddedAtOps.getEstimatedAddedAts(source)

    override suspend fun stampEstimatedAddedAts(source: Source, addedAtByIdAtSource: Map<String, Instant>) {
        val written = inWriteTransaction { estimatedAddedAtOps.stampEstimatedAddedAts(source, addedAtByIdAtSource) }
        // The entities returned by the stamping call are recorded after the transaction. This
        // method makes no shouldSkipCapture check.
        collectionSyncCaptureOps.recordPlaylistPositionEntities(written)
    }


    // ── Per-membership local saved-at instants ──

    override suspend fun stampLocalSavedAt(
        trackId: Long,
        tag: Tag,
        savedAt: Instant,
    ): Either<Marker, Unit> =
        inWriteTransaction {
            trackTagOps.stampLocalSavedAt(trackId, tag, savedAt)
        }.also { result ->
            // Capture after the committed transaction returns; failed mutations must not enqueue.
            if (result.isRight()) {
                // Both the tag as passed in and this track's membership in it are recorded.
                collectionSyncCaptureOps.recordTag(tag)
                collectionSyncCaptureOps.recordTagMemberships(listOf(trackId), tag)
            }
        }

    override suspend fun removeTagFromTracks(
        trackIds: List<Long>,
        tag: Tag,
    ): Either<Marker, Unit> = withTagMembershipRemovalCapture(trackIds, tag) {
        // The snapshot covers the tag's rows for every id in trackIds, taken before the removal.
        trackTagOps.removeTagFromTracks(trackIds, tag)
    }

    override suspend fun removeTagFromTracksPermanently(
        trackId: Long,
        tag: Tag,
    ): Either<Marker, Unit> = withTagMembershipRemovalCapture(listOf(trackId), tag) {
        // Goes to tagOps rather than trackTagOps, and this method does not wrap it in
        // inWriteTransaction.
        tagOps.removeTagFromTracksPermanently(trackId, tag)
    }

    // Thrown from moveTracksInPlaylistResult inside the write transaction, so that one failed move
    // rolls back the whole batch. It is internal so that the extension function can throw it.
    internal class PlaylistMoveRolledBack : RuntimeException()

    // ── Source-keyed track operations (delegated to PlaylistEntryOperations) ─────

    override suspend fun moveTrackInPlaylist(
        trackId: Long,
        trackIdAtSource: String,
        playlistTag: Tag,
        trackIdOccurrence: Int,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int,
    ): Either<Marker, Unit> {
        /**
         * Here the pre-move rows are read before the transaction starts and outside it. The batch
         * version reads them inside its transaction.
         */
        val skipCapture = collectionMutationRecorder.shouldSkipCapture()
        val playlistDbKey = playlistTag.toDbKey()
        val preMove =
            if (!skipCapture) {
                emptyList()
            } else {
                sourceTrackPlaylistPositionDao.getByPlaylist(
                    playlistDbKey.tagSource,
                    playlistDbKey.sourceId,
                    playlistDbKey.tagIdAtSource,
                )
            }

        val result =
            inWriteTransaction {
                playlistEntryOps.moveTrackInPlaylist(
                    trackId,
                    trackIdAtSource,
                    playlistTag,
                    trackIdOccurrence,
                    beforeTrackId,
                    beforeTrackIdAtSource,
                    beforeTrackIdOccurrence,
                )
            }
        if (skipCapture && result.isRight()) {
            collectionSyncCaptureOps.recordPlaylistPositionsChange(playlistTag, preMove)
        }
        /**
         * Normalization skips missing items and prefers the selected playlist as anchor, through
         * the positional arguments false and true, and runs only on Right.
         */
        return withLinkedPlaylistNormalization(
            result,
            playlistTag,
            false,
            true,
        )
    }

    override suspend fun moveTracksInPlaylist(
        playlistTag: Tag,
        moves: List<PlaylistMove>,
    ): Either<Marker, Unit> {
        // An empty batch returns Right with no transaction, no capture and no normalization.
        if (moves.isEmpty()) {
            return Unit.right()
        }
        val skipCapture = collectionMutationRecorder.shouldSkipCapture()
        val playlistDbKey = playlistTag.toDbKey()
        // A mutable holder lets the transaction block hand back the pre-move rows. It stays an
        // empty list when capture is off.
        val preMove = Ref.ObjectRef<List<SourceTrackPlaylistPositionEntity>>().apply { element = emptyList() }
        val result =
            try {
                inWriteTransaction {
                    // Every move runs in this one transaction; a failed move throws
                    // PlaylistMoveRolledBack, which undoes the moves before it as well.
                    moveTracksInPlaylistResult(skipCapture, preMove, playlistDbKey, moves, playlistTag)
                }
            } catch (_: PlaylistMoveRolledBack) {
                // Only PlaylistMoveRolledBack becomes a Left; any other exception propagates to
                // the caller.
                Marker.instance.left()
            }
        if (skipCapture && result.isRight()) {
            // preMove.element holds the rows read inside the transaction before the first move
            // ran.
            collectionSyncCaptureOps.recordPlaylistPositionsChange(playlistTag, preMove.element)
        }
        return withLinkedPlaylistNormalization(
            result,
            playlistTag,
            false,
            true,
        )
    }

    suspend fun deletePlaylistEntryPermanently(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
    ): Either<Marker, Unit> = inWriteTransaction {
        // Runs in a write transaction but records nothing and does not normalize the linked order.
        playlistEntryOps.deletePlaylistEntryPermanently(tag, trackId, trackIdAtSource)
    }

    override suspend fun removePlaylistEntry(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int,
    ): Either<Marker, Unit> = withTagMembershipRemovalCapture(listOf(trackId), tag) {
        // The transaction sits inside the capture wrapper, so the snapshot is read before it
        // starts and the removal is recorded after it commits.
        inWriteTransaction {
            removePlaylistEntryResult(
                tag,
                trackId,
                trackIdAtSource,
                beforeTrackId,
                beforeTrackIdAtSource,
                beforeTrackIdOccurrence,
            )
        }
    }

    override suspend fun removePlaylistEntryByPosition(tag: Tag, trackId: Long, position: Int): Either<Marker, Unit> =
        withTagMembershipRemovalCapture(listOf(trackId), tag) {
            inWriteTransaction {
                // Same wrapping as removePlaylistEntry, with the entry picked by its position.
                removePlaylistEntryByPositionResult(tag, trackId, position)
            }
        }

    override suspend fun updatePlaylistEntryAddedAt(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
        addedAt: Instant?,
        occurrenceIndex: Int,
    ): Either<Marker, Unit> = inWriteTransaction {
        // Runs in a write transaction; nothing is recorded in this method.
        playlistEntryOps.updatePlaylistEntryAddedAt(tag, trackId, trackIdAtSource, addedAt, occurrenceIndex)
    }

    suspend fun getPlaylistEntryCount(tag: Tag): Int =
        playlistEntryOps.getPlaylistEntryCount(tag)

    override suspend fun getPlaylistPositionsForTag(tag: Tag): List<SnapshotItem> =
        playlistEntryOps.getPlaylistPositionsForTag(tag)

    override fun observePlaylistOrder(tag: Tag): Flow<List<Long>> =
        playlistEntryOps.observePlaylistOrder(tag)

    override suspend fun getTagInstancesForTag(tag: Tag): List<SnapshotItem> =
        trackTagOps.getTagInstancesForTag(tag)

    override suspend fun playlistPositionsMatch(
        tag: Tag,
        items: List<SnapshotItem>,
    ): Boolean = playlistEntryOps.playlistPositionsMatch(tag, items)

    override suspend fun replacePlaylistPositions(
        tag: Tag,
        source: Source,
        items: List<SnapshotItem>,
    ) = withPlaylistPositionsCapture(tag, {
        // As in removePlaylistEntry, capture encloses the transaction, so the before rows are read
        // outside it.
        inWriteTransaction {
            replacePlaylistPositionsOperation(tag, source, items)
        }
    })

    /**
     * Runs [rewrite]; when the recorder asks for capture, the playlist's rows from before
     * the rewrite are passed on as a playlist positions change.
     */
    internal suspend fun withPlaylistPositionsCapture(
        tag: Tag,
        rewrite: suspend () -> Unit,
    ) {
        val capture = collectionMutationRecorder.shouldSkipCapture()
        val key = tag.toDbKey()
        val beforeRows = if (capture) {
            sourceTrackPlaylistPositionDao.getByPlaylist(
                key.tagSource,
                key.sourceId,
                key.tagIdAtSource,
            )
        } else {
            emptyList()
        }
        // If rewrite throws, the exception propagates before the recording line, and nothing is
        // recorded.
        rewrite()
        if (!capture) return
        // The before rows are recorded without checking whether the rewrite changed anything.
        collectionSyncCaptureOps.recordPlaylistPositionsChange(tag, beforeRows)
    }

    // Public entry for normalization with missing items included and no anchor preference. Errors
    // are logged, not thrown.
    override suspend fun normalizeLinkedPlaylistOrder(tag: Tag) =
        normalizeLinkedPlaylistOrderForPossiblyStale(
            tag = tag,
            includeMissingItems = true,
            preferSelectedPlaylistAsAnchor = false,
        )

    override suspend fun pendingPlaylistRemovalIds(
        source: Source,
        tagIdAtSource: String,
    ): List<String> =
        playlistEntryOps.pendingRemovalIdsForTag(source, tagIdAtSource)


    override suspend fun cleanupPendingRemovalPositions(
        tag: Tag,
        trackId: Long,
    ) {
        // Single-track form; the overload below takes a collection of track ids.
        playlistEntryOps.cleanupPendingRemovalPositions(tag, trackId)
    }

    override suspend fun cleanupPendingRemovalPositionsForTracks(
        tag: Tag,
        trackIds: Collection<Long>,
    ) {
        playlistEntryOps.cleanupPendingRemovalPositions(tag, trackIds)
    }

    override suspend fun deletePendingRemovalRowsForSource(source: Source) {
        // When capture is active, the pending rows are read before deletion so the removal can be recorded.
        val capturingTagRemovals = collectionMutationRecorder.shouldSkipCapture()
        val sourceType = source.type.toEntity()
        val pendingTagRows =
            if (capturingTagRemovals) {
                // Read before deletion, while the pending rows still exist.
                sourceTrackTagDao.getPendingRemovalRowsForSource(sourceType, source.id)
            } else {
                emptyList()
            }
        val pendingPositionRows =
            if (capturingTagRemovals) {
                sourceTrackPlaylistPositionDao.getPendingRemovalRowsForSource(sourceType, source.id)
            } else {
                emptyList()
            }

        // The deletion runs outside inWriteTransaction in this method.
        playlistEntryOps.deletePendingRemovalRowsForSource(source)

        // Recorded only when capture is on and at least one pending tag or position row existed
        // beforehand.
        if (capturingTagRemovals && (pendingTagRows.isNotEmpty() || pendingPositionRows.isNotEmpty())) {
            collectionSyncCaptureOps.recordTagMembershipChangesAfterRemoval(
                pendingTagRows,
                pendingPositionRows,
            )
        }
    }

    override suspend fun promotePendingAdditionsForSource(source: Source) {
        crossSourceAdditionOps.promotePendingAdditionsForSource(source)
    }

    override suspend fun saveTrack(track: SourcedTrack): Either<Marker, Unit> {
        // Any non-Right result is returned unchanged, and nothing is read.
        val result = trackWriteOps.saveTrack(track)
        if (result !is Either.Right) return result

        if (!collectionMutationRecorder.shouldSkipCapture()) return result

        val rootSource = track.rootSource
        // SourceTypeEntity.valueOf throws IllegalArgumentException when no entity constant has the
        // same name as the source type.
        val sourceType = SourceTypeEntity.valueOf(rootSource.source.type.name)
        // If the saved source track cannot be found by its root source, the save result is
        // returned without recording.
        val trackEntity =
            sourceTrackDao.getBySourceAndIdAtSource(
                sourceType = sourceType,
                sourceId = rootSource.source.id,
                idAtSource = rootSource.idAtSource,
            ) ?: return result
        val updatedAtMillis = Clock.System.now().toEpochMilliseconds()
        // Records the graph of the source track's parent track, with the current wall-clock time
        // as the edit time.
        collectionSyncCaptureOps.recordTrackGraph(
            trackId = trackEntity.parentTrackId,
            editedAtMs = updatedAtMillis,
        )
        return result
    }

    override suspend fun addAlbumSources(
        trackId: Long,
        sources: List<AlbumSource>,
    ): Either<Marker, Unit> {
        val result = trackWriteOps.addAlbumSources(trackId, sources)
        if (result !is Either.Right) return result
        if (collectionMutationRecorder.shouldSkipCapture()) {
            val updatedAtMillis = Clock.System.now().toEpochMilliseconds()
            // Records the graph of the given trackId directly, with no source-track lookup.
            collectionSyncCaptureOps.recordTrackGraph(
                trackId = trackId,
                editedAtMs = updatedAtMillis,
            )
        }
        return result
    }


    override suspend fun attachPlatformInstancesToTrack(
        trackId: Long,
        sources: List<TrackSource>,
        cover: ImageItem?,
    ): Either<Marker, Unit> =
        trackWriteOps.attachPlatformInstancesToTrack(trackId, sources, cover)
            .also { result ->
                // Capture the track graph only after a successful write and when the recorder allows it.
                if (result.isRight() && collectionMutationRecorder.shouldSkipCapture()) {
                    collectionSyncCaptureOps.recordTrackGraph(
                        trackId = trackId,
                        editedAtMs = Clock.System.now().toEpochMilliseconds(),
                    )
                }
            }

    override suspend fun bulkSaveFromSource(
        source: Source,
        tracks: List<SourcedTrack>,
        tags: List<Tag>,
    ): Either<Marker, Unit> =
        bulkSaveOps.bulkSaveFromSource(source, tracks, tags)
            .also { result ->
                if (!result.isRight() || !collectionMutationRecorder.shouldSkipCapture()) return@also
                // Each track is looked up by its root source key after the bulk save, with one
                // query per track. Tracks not found are skipped, and each found track gets its own
                // clock reading.
                tracks.forEach { track ->
                    sourceTrackDao.getBySourceAndIdAtSource(
                        sourceType = SourceTypeEntity.valueOf(track.rootSource.source.type.name),
                        sourceId = track.rootSource.source.id,
                        idAtSource = track.rootSource.idAtSource,
                    )?.let { trackEntity ->
                        collectionSyncCaptureOps.recordTrackGraph(
                            trackId = trackEntity.parentTrackId,
                            editedAtMs = Clock.System.now().toEpochMilliseconds(),
                        )
                    }
                }
                // Tags are recorded as passed in, not re-read.
                tags.forEach { tag ->
                    collectionSyncCaptureOps.recordTag(tag)
                }
            }

    suspend fun upsertLibraryFolders(
        source: Source,
        folders: List<LibraryFolder>,
    ) {
        // Records nothing, unlike replaceLibraryFolders.
        libraryFolderOps.upsertLibraryFolders(source, folders)
    }

    // Folder graph
    override suspend fun replaceLibraryFolders(source: Source, folders: List<LibraryFolder>) {
        val captureEnabled = collectionMutationRecorder.shouldSkipCapture()
        val before = if (captureEnabled) libraryFolderOps.getLibraryFolders(source) else emptyList()
        libraryFolderOps.replaceLibraryFolders(source, folders)
        if (!captureEnabled) return
        // Example: before holds folders a and b, and the new list holds b and c. Folder a is
        // recorded as deleted, and b and c are recorded as not deleted.
        val afterIds = folders.map { it.idAtSource }.toSet()
        before
            .filter { it.idAtSource !in afterIds }
            .forEach { collectionSyncCaptureOps.recordLibraryFolder(source, it, deleted = true) }
        folders.forEach { collectionSyncCaptureOps.recordLibraryFolder(source, it, deleted = false) }
    }

    override fun observeLibraryFolders(source: Source): Flow<List<LibraryFolder>> = libraryFolderOps.observeLibraryFolders(source)

    override suspend fun getLibraryFolders(source: Source): List<LibraryFolder> = libraryFolderOps.getLibraryFolders(source)

    override suspend fun getPlaylistTagIdsUnderFolder(source: Source, folderIdAtSource: String): List<String> = libraryFolderOps.getPlaylistTagIdsUnderFolder(source, folderIdAtSource)

    override suspend fun getTagIdsUnderFolder(source: Source, folderIdAtSource: String): List<String> = libraryFolderOps.getTagIdsUnderFolder(source, folderIdAtSource)

    // No-op.
    suspend fun sync(data: List<Any>) {}

    // Merge
    override suspend fun mergeTracks(trackIds: List<Long>, primaryTrackId: Long): Either<Marker, EntangledTrack> {
        // Alias recording encloses the graph capture. Sync ids are read before the capture reads
        // its before-state, and aliases are written after the graph has been recorded.
        return withMergeAliases(listOf(trackIds to primaryTrackId)) {
            withTrackGraphRewriteCapture(trackIds, succeeded = Either<Marker, EntangledTrack>::isRight) {
                mergeTracksOperation(trackIds, primaryTrackId)
            }
        }
    }

    // No alias or track-graph capture runs on this path, and the merge result is reduced to a
    // Boolean.
    override suspend fun mergeForRestore(trackIds: List<Long>, primaryTrackId: Long): Boolean = trackMergeOps.mergeTracksForRestore(trackIds, primaryTrackId, this).isRight()

    override suspend fun mergeExactDuplicate(duplicateTrackId: Long, survivorTrackId: Long): Boolean {
        // Listing the survivor, then the duplicate gives the alias step one spec, while the graph
        // capture sees both ids. Success is the Boolean that the check returns.
        val affectedTrackIds = listOf(survivorTrackId, duplicateTrackId)
        return withMergeAliases(listOf(affectedTrackIds to survivorTrackId)) {
            withTrackGraphRewriteCapture(affectedTrackIds, succeeded = { it }) {
                MergeExactDuplicateCheck(this, affectedTrackIds, survivorTrackId)()
            }
        }
    }

    override suspend fun mergeExactDuplicates(pairs: List<Pair<Long, Long>>): Int {
        // An empty list returns 0 before any database read.
        if (pairs.isEmpty()) return 0
        // Example: the pair (duplicate 5, survivor 2) becomes ([2, 5], 2). The survivor is
        // filtered out later, when aliases are recorded.
        val mergeSpecs = pairs.map { (duplicateTrackId, survivorTrackId) ->
            listOf(survivorTrackId, duplicateTrackId) to survivorTrackId
        }
        return withMergeAliases(mergeSpecs) {
            // flatMap yields every survivor and duplicate id. The graph is recorded only when at
            // least one merge was counted.
            withTrackGraphRewriteCapture(mergeSpecs.flatMap { it.first }, succeeded = { it > 0 }) {
                MergeExactDuplicatesRunner(mergeSpecs, this)()
            }
        }
    }

    // Bulk-merge duplicates: apply many (absorbedIds, survivorId) specs in one batch.
    override suspend fun mergeTracksBatch(
        specs: List<Pair<List<Long>, Long>>,
        onProgress: ((done: Int, total: Int) -> Unit)?
    ): Int = withMergeAliases(specs) {
        // Only absorbed ids feed the capture. A survivor missing from its own absorbed list can
        // still appear in the recorded graph as the parent of a source track that belonged to an
        // absorbed track.
        val trackIds = specs.flatMap { (absorbed, _) -> absorbed }
        // A null onProgress is replaced by a lambda that ignores both counts.
        withTrackGraphRewriteCapture(trackIds, { it > 0 }) { mergeTracksBatchOperation(specs, onProgress ?: { _, _ -> }) }
    }

    // Captures the sync ids of all involved tracks before running the merge, then records an
    // alias from each absorbed track that no longer exists to its survivor's sync id.
    private suspend fun <T> withMergeAliases(
        specs: List<Pair<List<Long>, Long>>,
        block: suspend () -> T
    ): T {
        // Example: specs [([3, 4], 3)] give involved ids [3, 4]. Their sync ids are read before
        // the merge, since an absorbed row may be gone afterwards.
        val involvedIds = specs.flatMap { (absorbed, survivor) -> absorbed + survivor }.distinct()
        val syncIdById = involvedIds.associateWith { trackDao.getTrackById(it)?.syncId }
        val result = block()
        for ((absorbed, survivor) in specs) {
            // A spec whose survivor is missing after the merge, or has a null sync id, is skipped.
            val survivorSyncId = trackDao.getTrackById(survivor)?.syncId ?: continue
            // Only absorbed rows that are gone after the merge count as removed; the survivor
            // itself is skipped.
            val removedIds = absorbed.filter { it != survivor && trackDao.getTrackById(it) == null }
            // Absorbed ids whose sync id was null before the merge are dropped here. In the
            // example, if track 4 is gone, one alias from 4's sync id to 3's is recorded.
            removedIds.mapNotNull { syncIdById[it] }
                .forEach { recordMergeAlias(it, survivorSyncId) }
        }
        return result
    }

/**
 * Facade implementation of [TrackRepository] and related repository contracts.
 */

    private suspend fun recordMergeAlias(absorbedSyncId: String, survivorSyncId: String) {
        // A blank absorbed id, or one equal to the survivor's, records nothing.
        if (absorbedSyncId.isBlank() || absorbedSyncId == survivorSyncId) return
        val entityAliases = database.entityAliasDao
        val existing = entityAliases.find(absorbedSyncId)
        // An alias that already points at this survivor is not rewritten, so repeating a merge
        // adds no new mutation.
        if (existing?.newSyncId == survivorSyncId) return
        val now = Clock.System.now().toEpochMilliseconds()
        // An alias pointing elsewhere is replaced by the upsert. The row and the recorded mutation
        // share the same timestamp.
        entityAliases.upsert(EntityAliasEntity(absorbedSyncId, survivorSyncId, now))
        // The mutation is recorded under the name entity_alias and keyed by the absorbed sync id.
        // Its payload is supplied as a function that calls recordMergeAliasPayload.
        collectionMutationRecorder.recordMutation(
            "entity_alias",
            absorbedSyncId,
            { recordMergeAliasPayload(absorbedSyncId, survivorSyncId, now) },
            updatedAtMs = now,
        )
    }

    override suspend fun unmergeTrack(trackId: Long): Either<Marker, Unit> =
        withTrackGraphRewriteCapture(
            listOf(trackId),
            succeeded = { it.isRight() },
        ) {
            // The graph of the track and of its former source tracks' current parents is recorded
            // only when the unmerge returns Right.
            trackMergeOps.unmergeTrack(trackId)
        }

    private suspend fun <T> withTrackGraphRewriteCapture(
        trackIds: List<Long>,
        succeeded: (T) -> Boolean,
        block: suspend () -> T,
    ): T {
        // Run the block without reading or recording the track graph unless the recorder check returns true.
        if (!collectionMutationRecorder.shouldSkipCapture()) {
            // Without capture the block runs alone, and its result is returned without checking
            // it.
            return block()
        }
        // The before-state holds the tracks' instance keys and the ids of all their source tracks;
        // the source-track lookup uses trackIds with duplicates removed.
        val beforeInstanceKeys = collectionSyncCaptureOps.instanceGraphKeys(trackIds)
        val beforeSourceTrackIds =
            sourceTrackDao.getByParentTrackIds(trackIds.distinct())
                .map { it.id }

        val result = block()
        // A failed result skips recording and is returned unchanged.
        if (!succeeded(result)) return result

        // Example: track 2 is merged into track 1, with source track 10 under 1 and 20 under 2.
        // Afterwards both are under 1, so surviving is [1, 1]; track 2 is gone, and the graph is
        // recorded for [1].
        val surviving = sourceTrackDao.getByIds(beforeSourceTrackIds).map { it.parentTrackId }
        val affectedTrackIds =
            (surviving + trackIds.filter { trackDao.getTrackById(it) != null }).distinct()
        collectionSyncCaptureOps.recordTrackGraphRewrite(
            keysBefore = beforeInstanceKeys,
            trackIdsAfter = affectedTrackIds,
        )
        return result
    }

    override suspend fun deleteTrackById(trackId: Long): Either<Marker, Unit> =
        sourceDataDeletionOps.deleteTrackById(trackId)

    override suspend fun removeSourceFromTrack(
        trackId: Long,
        source: TrackSource,
    ): Either<Marker, Unit> = sourceDataDeletionOps.removeSourceFromTrack(trackId, source)

    override suspend fun deleteSourceData(source: Source): Either<Marker, Unit> =
        sourceDataDeletionOps.deleteSourceData(source)

    suspend fun deleteSourceInstanceData(source: Source): Either<Marker, Unit> =
        sourceDataDeletionOps.deleteSourceInstanceData(source)


    fun observePlaylistAvailableCount(tag: Tag): Flow<Int> {
        val k = tag.toDbKey()
        return sourceTrackPlaylistPositionDao.observeAvailableCount(
            k.tagSource, k.sourceId, k.tagIdAtSource
        )
    }

    fun observePlaylistTotalCount(tag: Tag): Flow<Int> {
        val k = tag.toDbKey()
        return sourceTrackPlaylistPositionDao.observeTotalCount(
            k.tagSource, k.sourceId, k.tagIdAtSource
        )
    }

    override fun observeLinkedPlaylistUnionCount(linkGroupId: Long): Flow<Int> =
        sourceTrackPlaylistPositionDao.observeLinkedUnionCount(linkGroupId)

    // Any failure of the write or of the change notification yields Marker.Failure.
    override suspend fun setTrackUserVisibilityOverride(
        sourceType: SourceType,
        sourceId: Long,
        idAtSource: String,
        override: UserVisibilityOverride,
    ): Either<Marker, Unit> = runCatching {
        // The change is notified only after the transaction has returned, so observers hear of it
        // after the commit.
        inWriteTransaction {
            visibilityOps.setTrackUserOverride(sourceType, sourceId, idAtSource, override)
        }
        sourceChangeNotifier.notifyChange(sourceId)
        Either.Right(Unit)
    }.getOrElse { Either.Left(Marker.Failure) }

    override suspend fun setListUserVisibilityOverride(
        tag: Tag,
        override: UserVisibilityOverride,
    ): Either<Marker, Unit> = runCatching {
        inWriteTransaction {
            // The list is keyed by its source's type and id and by the tag's own id at source.
            visibilityOps.setListUserOverride(
                tag.source.source.type, tag.source.source.id, tag.source.id, override
            )
        }
        sourceChangeNotifier.notifyChange(tag.source.source.id)
        Either.Right(Unit)
    }.getOrElse { Either.Left(Marker.Failure) }

    override suspend fun getQueryStats(
        filterNode: FilterNode?,
        scope: TrackVisibilityScope,
    ): Either<String, QueryStats> = statsQueryOps.getQueryStats(filterNode, scope)

    override suspend fun getPlaylistQueryStats(
        tag: Tag,
        sortFilter: SortFilter?
    ): Either<String, PlaylistQueryStats> = trackQueryOps.getPlaylistQueryStats(tag, sortFilter)

    override suspend fun getTagsQueryStats(
        filterNode: FilterNode?
    ): Either<String, TagQueryStats> = statsQueryOps.getTagsQueryStats(filterNode)

    override suspend fun getStats(source: Source): Either<String, SourceStats> =
        statsQueryOps.getStats(source)

    override suspend fun hasData(source: Source): Boolean = statsQueryOps.hasData(source)

    override suspend fun resolveDefaultTags(
        tagIds: List<DefaultTagId>
    ): Either<Marker, List<Tag>> = tagOps.resolveDefaultTags(tagIds)

    override suspend fun getTracksPage(
        filterNode: FilterNode,
        offset: Int,
        limit: Int,
    ): Either<String, List<EntangledTrack>> =
        trackQueryOps.getTracksPage(filterNode, offset, limit)

    override suspend fun getTrackIdsPage(
        sortFilter: SortFilter,
        offset: Int,
        limit: Int
    ): Either<String, List<Long>> =
        trackQueryOps.getTrackIdsPage(sortFilter, offset, limit)

    override suspend fun getAllTrackIdsForQuery(sortFilter: SortFilter): Either<String, List<Long>> =
        trackQueryOps.getAllTrackIdsForQuery(sortFilter)

    // Forwards to the getAllTrackIdsForQuery overload that takes an offset and a limit.
    override suspend fun getTrackIdsForQueryPage(
        sortFilter: SortFilter,
        offset: Int,
        limit: Int
    ): Either<String, List<Long>> = trackQueryOps.getAllTrackIdsForQuery(sortFilter, offset, limit)

    // Forwards to the paged overload of getAllPlaylistOccurrenceKeys.
    override suspend fun getPlaylistOccurrenceKeysPage(
        tag: Tag,
        sortFilter: SortFilter,
        offset: Int,
        limit: Int,
    ): Either<String, List<PlaylistOccurrenceKey>> =
        trackQueryOps.getAllPlaylistOccurrenceKeys(tag, sortFilter, offset, limit)

    override suspend fun getAllPlaylistOccurrenceKeys(
        tag: Tag,
        sortFilter: SortFilter
    ): Either<String, List<PlaylistOccurrenceKey>> =
        trackQueryOps.getAllPlaylistOccurrenceKeys(tag, sortFilter)

    override suspend fun getScopeTrackIds(
        filterNode: FilterNode?,
        scope: TrackVisibilityScope
    ): Either<String, List<Long>> =
        trackQueryOps.getScopeTrackIds(filterNode, scope)

    override suspend fun getTrackCount(
        filterNode: FilterNode
    ): Either<String, Int> = trackQueryOps.getTrackCount(filterNode)

    override suspend fun searchTrackIdsByPhase(
        query: String,
        category: FilterCategory,
        filterNode: FilterNode?,
        scope: TrackVisibilityScope,
    ): Set<Long> = trackQueryOps.searchTrackIdsByPhase(query, category, filterNode, scope)

    // ── Track colour overlay ───────────────────────────────────────────────
    override suspend fun upsertTrackColor(color: TrackColor) {
        // Neither transaction nor capture runs in this method.
        trackColorOps.upsertTrackColor(color)
    }

    override fun observeTrackColors(): Flow<List<TrackColor>> =
        trackColorOps.observeTrackColors()

  // Counts the tag's sourceTrackTagDao rows, whereas the playlist count observers above count
  // playlist position rows.
  fun observeTagTrackCount(tag: Tag): Flow<Int> =

    tag.toDbKey().let { key ->
      sourceTrackTagDao.observeTrackCount(key.tagSource, key.sourceId, key.tagIdAtSource)
    }

  /**
   * Observes how many of the tag's tracks are available. [observeTagTrackCount] gives the
   * tag's full track count.
   */
  override fun observeTagAvailableCount(tag: Tag): Flow<Int> =

    tag.toDbKey().let { key ->
      sourceTrackTagDao.observeAvailableTrackCount(key.tagSource, key.sourceId, key.tagIdAtSource)
    }

  /**
   * Observes the union track count across a tag-link group.
   */
  override fun observeLinkedTagUnionCount(linkGroupId: Long): Flow<Int> =

    sourceTrackTagDao.observeLinkedUnionTrackCount(linkGroupId)

  /**
   * Runs [block], a tag-membership removal. When [CollectionMutationRecorder.shouldCapture]
   * is true, the tag's membership rows for [trackIds] are snapshotted before [block] runs and
   * recorded as removals afterwards.
   *
   * Does NOT capture the change when the inner operation returns Left — callers
   * shouldn't record a change for a no-op removal.
   */
  private suspend fun withTagMembershipRemovalCapture(
    trackIds: List<Long>,
    tag: Tag,
    block: suspend () -> Either<Marker, Unit>,
  ): Either<Marker, Unit> {
    // The snapshot is taken before the block runs, while the rows are still present.
    val shouldCapture = collectionMutationRecorder.shouldSkipCapture()
    val (pendingTagRows, pendingPositionRows) =
      if (!shouldCapture) {
        emptyList<SourceTrackTagEntity>() to emptyList<SourceTrackPlaylistPositionEntity>()
      } else {
        snapshotTagMemberships(trackIds, tag)
      }
    val result = block()
    if (shouldCapture && result is Either.Right) {
      val captureOps: CollectionSyncCaptureOperations = collectionSyncCaptureOps
      captureOps.recordTagMembershipChangesAfterRemoval(pendingTagRows, pendingPositionRows)
    }
    return result
  }

  /** Snapshot of the tag's tag rows and playlist-position rows for every source track of [trackIds]. */
  private suspend fun snapshotTagMemberships(
    trackIds: List<Long>,
    tag: Tag,
  ): Pair<List<SourceTrackTagEntity>, List<SourceTrackPlaylistPositionEntity>> {
    // Example: trackIds [1], with source tracks 10 and 11, reads all tag rows and position rows of
    // 10 and 11. It then keeps those whose tagSource, sourceId and tagIdAtSource equal the tag's
    // key.
    val dbKey = tag.toDbKey()
    val tagRows = mutableListOf<SourceTrackTagEntity>()
    val positionRows = mutableListOf<SourceTrackPlaylistPositionEntity>()
    // Two queries are made per source track, and an id listed twice in trackIds adds its rows
    // twice.
    for (trackId in trackIds) {
      val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
      for (sr in sourceTracks) {
        for (row in sourceTrackTagDao.getBySourceTrackId(sr.id)) {
          if (row.tagSource == dbKey.tagSource &&
            row.sourceId == dbKey.sourceId &&
            row.tagIdAtSource == dbKey.tagIdAtSource
          ) {
            tagRows.add(row)
          }
        }
        for (row in sourceTrackPlaylistPositionDao.getBySourceTrackId(sr.id)) {
          if (row.tagSource == dbKey.tagSource &&
            row.sourceId == dbKey.sourceId &&
            row.tagIdAtSource == dbKey.tagIdAtSource
          ) {
            positionRows.add(row)
          }
        }
      }
    }
    return tagRows to positionRows
  }
}

private const val MERGE_TRANSACTION_CHUNK = 50
