/*
 * Builds the app's Room-backed data layer as four Koin modules. The first, `module`, binds the
 * data-change observer and the TrackRepository facade. `appModule` binds capture, preference
 * dispatch, sync key storage, backup sync and the canonical entity store. `providersModule` binds
 * AppDatabase, most DAOs and the sync recorder chain through Scope extension providers, and
 * `jobsModule` binds the migration and cutover jobs through create functions that take a Scope.
 * Definitions reach across modules, so all four must be loaded into the same Koin application
 * before anything is resolved. Every binding except Json is a single, created on first request and
 * then shared, and each DAO is read off the one AppDatabase single.
 */
package com.velnoro.p3.di

import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.app.createPlatformInfo
import com.velnoro.domain.sync.collection.CollectionSelector
import com.velnoro.domain.sync.collection.SyncLabel
import androidx.room3.RoomDatabase
import com.velnoro.app.data.preferences.LibraryPreferencesAdapter
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.domain.capture.CapturePostStore
import com.velnoro.app.domain.capture.CaptureRepository
import com.velnoro.app.domain.capture.CaptureSearchRunner
import com.velnoro.app.domain.capture.CaptureUnsubmittedPostReconciler
import com.velnoro.app.domain.capture.RememberState
import com.velnoro.app.domain.capture.SearchQueryState
import com.velnoro.app.domain.filtering.SavedFilterRepository
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.CollectionSyncRebaselineGate
import com.velnoro.data.sync.EntityStore
import com.velnoro.data.sync.GatedDispatch
import com.velnoro.data.sync.MutationCaptureGate
import com.velnoro.data.sync.RebaselineLocalEdits
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.data.sync.SnapshotRepository
import com.velnoro.data.sync.SourceInstanceCleaner
import com.velnoro.data.sync.SyncDatabaseCallback
import com.velnoro.data.sync.SyncKeyDeriver
import com.velnoro.data.sync.SyncKeyManager
import com.velnoro.data.sync.SyncSessionController
import com.velnoro.djlibrary.domain.core.SourceInstanceRepository
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.merge.AudioVerdictSource
import com.velnoro.domain.merge.StringSetStore
import com.velnoro.domain.merge.TrackMergeScanner
import com.velnoro.domain.sync.collection.CollectionState
import com.velnoro.domain.sync.collection.CollectionSyncCursor
import com.velnoro.domain.sync.collection.CollectionSyncer
import com.velnoro.music.platform.BandcampCopyIdUpgrader
import com.velnoro.p3.app.cutover.CutoverCoordinator
import com.velnoro.p3.data.capture.CaptureStore
import com.velnoro.p3.data.filtering.FilterRepositoryImpl
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.DatabaseSettings
import com.velnoro.p3.data.room.PostMigrationRunner
import com.velnoro.p3.data.room.SqlSourceInstanceRepository
import com.velnoro.p3.data.room.TangleRepositoryFacade
import com.velnoro.p3.data.room.WalCompactor
import com.velnoro.p3.data.room.albumDao
import com.velnoro.p3.data.room.albumSourceDao
import com.velnoro.p3.data.room.artistDao
import com.velnoro.p3.data.room.cache.FilterResultCache
import com.velnoro.p3.data.room.captureExtractionDao
import com.velnoro.p3.data.room.captureExtractionStateDao
import com.velnoro.p3.data.room.captureMatchHintDao
import com.velnoro.p3.data.room.capturePostDao
import com.velnoro.p3.data.room.capturePostParseDao
import com.velnoro.p3.data.room.collectionDirtyDao
import com.velnoro.p3.data.room.components.RoomDataChanges
import com.velnoro.p3.data.room.cutover.PostCutoverRegistry
import com.velnoro.p3.data.room.cutover.PostCutoverRunner
import com.velnoro.p3.data.room.cutover.jobs.RekordboxDefaultSoundVisibilityHealJob
import com.velnoro.p3.data.room.cutover.jobs.WipeSyncEngineStateAfterAlbumDedupJob
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.CollectionDirtyDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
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
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TagUsageStatsDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entityAliasDao
import com.velnoro.p3.data.room.genreDao
import com.velnoro.p3.data.room.getAlbumMergeSuggestionDao
import com.velnoro.p3.data.room.getPostMigrationDao
import com.velnoro.p3.data.room.getSnapshotDao
import com.velnoro.p3.data.room.getUserPreferenceDao
import com.velnoro.p3.data.room.imageDao
import com.velnoro.p3.data.room.libraryFolderDao
import com.velnoro.p3.data.room.linkGroupDao
import com.velnoro.p3.data.room.linkedTagTrackDao
import com.velnoro.p3.data.room.liveSyncJournalDao
import com.velnoro.p3.data.room.mergeSuggestionDao
import com.velnoro.p3.data.room.metadataDao
import com.velnoro.p3.data.room.migration.MigrationGate
import com.velnoro.p3.data.room.migration.PostMigrationRegistry
import com.velnoro.p3.data.room.migration.jobs.AlbumDedupJob
import com.velnoro.p3.data.room.migration.jobs.AlbumOrphanCleanupJob
import com.velnoro.p3.data.room.migration.jobs.CollectionSyncCursorResetJob
import com.velnoro.p3.data.room.migration.jobs.EntanglementNormalisationBackfillJob
import com.velnoro.p3.data.room.migration.jobs.LastNonTangleAddedAtBackfillJob
import com.velnoro.p3.data.room.migration.jobs.ListClassificationBackfillJob
import com.velnoro.p3.data.room.migration.jobs.SourceTracksBackfillJob
import com.velnoro.p3.data.room.observationClientStateDao
import com.velnoro.p3.data.room.observationDeliveryReceiptDao
import com.velnoro.p3.data.room.operations.BandcampCopyRekeyOperations
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.p3.data.room.operations.ManualSplitStore
import com.velnoro.p3.data.room.outboxDao
import com.velnoro.p3.data.room.pendingTrackMatchDao
import com.velnoro.p3.data.room.savedFilterDao
import com.velnoro.p3.data.room.snapshotDao
import com.velnoro.p3.data.room.sourceInstanceDao
import com.velnoro.p3.data.room.sourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.sourceTrackDao
import com.velnoro.p3.data.room.sourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.sourceTrackTagDao
import com.velnoro.p3.data.room.syncDeadLetterDao
import com.velnoro.p3.data.room.syncDigestDao
import com.velnoro.p3.data.room.syncInboxDao
import com.velnoro.p3.data.room.syncMetaDao
import com.velnoro.p3.data.room.syncRebaselineLocalEditDao
import com.velnoro.p3.data.room.tagDao
import com.velnoro.p3.data.room.tagUsageStatsDao
import com.velnoro.p3.data.room.trackAlbumDao
import com.velnoro.p3.data.room.trackArtistDao
import com.velnoro.p3.data.room.trackColorDao
import com.velnoro.p3.data.room.trackDao
import com.velnoro.p3.data.room.trackGenreDao
import com.velnoro.p3.data.room.trackSplitPairDao
import com.velnoro.p3.data.room.visibilityOverrideDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.library.TrackLibraryObserver
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MergeSink
import com.velnoro.p3.platform.matchcache.UnifiedObservationSubmitter
import com.velnoro.p3.platform.tangle.TangleDataWiper
import com.velnoro.p3.platform.tangle.wipe
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.platform.search.permalink.CopyIdResolver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Koin module for the repositories and the data-change observer.
 *
 * ## What gets registered here
 *
 * **`TopicObserver`** — bean that broadcasts data changes to observing
 * repositories.
 *
 * **`TrackRepository`** — binding to [TangleRepositoryFacade], the
 * Room-backed implementation.
 */
// Koin factory functions for migration jobs, cutover jobs, DAOs, repositories and related services.
object AppModule3 {

    /**
     * This module holds three definitions. The DuplicateMerger definition builds no object of its
     * own: it casts the TrackRepository single, so that cast throws at resolution time if
     * TrackRepository is ever rebound to a type that does not also implement DuplicateMerger.
     */
    val module = module {
        // Data-change broadcast, running on the application-wide "AppScope" coroutine scope.
        single<TopicObserver> {
            // Koin picks the first argument from the scope by the constructor's parameter type.
            // The second argument must be bound under the "AppScope" qualifier, or resolving
            // TopicObserver fails.
            RoomDataChanges(
                get(),
                get(qualifier = named("AppScope")),
            )
        }

        // TrackRepository binding.
        single<TrackRepository> {
            // Every plain get() in this call is resolved by the type of the matching constructor
            // parameter, all at the moment TrackRepository is first requested. The runCatching
            // wrappers catch any Throwable. A missing definition therefore ends in the no-op value
            // or null, and so does an exception thrown while that dependency is itself being
            // constructed.
            TangleRepositoryFacade(
                database = get(),
                trackDao = get(),
                imageDao = get(),
                artistDao = get(),
                trackArtistDao = get(),
                genreDao = get(),
                trackGenreDao = get(),
                tagDao = get(),
                entityMetadataDao = get(),
                albumDao = get(),
                trackAlbumDao = get(),
                albumSourceDao = get(),
                tagUsageStatsDao = get(),
                trackColorDao = get(),
                sourceInstanceDao = get(),
                linkGroupDao = get(),
                mergeSuggestionDao = get(),
                sourceTrackDao = get(),
                sourceTrackTagDao = get(),
                sourceTrackPlaylistPositionDao = get(),
                libraryFolderDao = get(),
                logger = get(),
                analyticsTracker = get(),
                // Falls back to the no-op submitter when no MatchSubmitter can be resolved.
                matchSubmitter = runCatching { get<MatchSubmitter>() }.getOrElse { MatchSubmitter.NoOpMatchSubmitter },
                // Falls back to the no-op sink when no MergeSink can be resolved.
                mergeSink = runCatching { get<MergeSink>() }.getOrElse { MergeSink.NoOpMergeSink },
                metadataObservationSubmitter = get(),
                filterResultCache = get(),
                cutoverCoordinator = get(),
                collectionMutationRecorder = get(),
                gatedDispatch = get(),
                sourceChangeNotifier = get(),
                savedFilterDao = get(),
                sourceInstanceDefaultTagDao = get(),
                preferencesRepository = get(),
                topicObserver = get(),
                // Optional: null when no UnifiedObservationSubmitter can be resolved.
                unifiedObservationSubmitter = runCatching { get<UnifiedObservationSubmitter>() }.getOrNull(),
            )
        }
        // The facade is also the duplicate merger of collection sync: one instance under both types.
        single<DuplicateMerger> { get<TrackRepository>() as DuplicateMerger }
    }

    /** Filter-result cache running on the "AppScope" coroutine scope. */
    private fun createFilterResultCache(scope: Scope, parametersHolder: ParametersHolder): FilterResultCache =
        FilterResultCache(
            scope = scope.get<CoroutineScope>(named("AppScope")),
            flow = scope.get<CutoverCoordinator>().readMode,
            logger = scope.get(),
            maxEntries = 0,
            dataChanges = scope.get(),
        )

    /**
     * As in every create function of this object, the ParametersHolder passed in from the
     * definition lambda is never read. Each scope.get() picks its binding from the constructor
     * parameter type.
     */
    private fun createAlbumDedupJob(scope: Scope, parametersHolder: ParametersHolder): AlbumDedupJob =
        AlbumDedupJob(
            postMigrationDao = scope.get(),
        )

    /**
     * The orphan cleanup job has a single constructor dependency, and nothing else is configured
     * for it.
     */
    private fun createAlbumOrphanCleanupJob(scope: Scope, parametersHolder: ParametersHolder): AlbumOrphanCleanupJob =
        AlbumOrphanCleanupJob(
            albumDao = scope.get(),
        )

    /**
     * The post-migration dependency is this job's only constructor argument.
     */
    private fun createLastNonTangleAddedAtBackfillJob(scope: Scope, parametersHolder: ParametersHolder): LastNonTangleAddedAtBackfillJob =
        LastNonTangleAddedAtBackfillJob(postMigrationDao = scope.get())

    /**
     * Unlike the other backfill jobs, this one also receives a database handle alongside the
     * post-migration dependency. Both are resolved by parameter type.
     */
    private fun createSourceTracksBackfillJob(scope: Scope, parametersHolder: ParametersHolder): SourceTracksBackfillJob =
        SourceTracksBackfillJob(
            database = scope.get(),
            postMigrationDao = scope.get(),
        )

    /**
     * The post-migration dependency is this job's only argument.
     */
    private fun createEntanglementNormalisationBackfillJob(scope: Scope, parametersHolder: ParametersHolder): EntanglementNormalisationBackfillJob =
        EntanglementNormalisationBackfillJob(postMigrationDao = scope.get())

    /**
     * The post-migration dependency is this job's only argument.
     */
    private fun createListClassificationBackfillJob(scope: Scope, parametersHolder: ParametersHolder): ListClassificationBackfillJob =
        ListClassificationBackfillJob(postMigrationDao = scope.get())

    /**
     * The reset job receives both a preferences repository and a user-preference DAO, so resolving
     * it needs both bindings to be present.
     */
    private fun createCollectionSyncCursorResetJob(scope: Scope, parametersHolder: ParametersHolder): CollectionSyncCursorResetJob =
        CollectionSyncCursorResetJob(
            preferencesRepository = scope.get(),
            userPreferenceDao = scope.get(),
        )

    /**
     * Resolving the registry builds all seven post-migration jobs, because each one is fetched by
     * its concrete type. The list hands them over in the order written, starting with
     * SourceTracksBackfillJob and ending with CollectionSyncCursorResetJob. A new job needs a
     * single in jobsModule as well as an entry here; without the single, scope.get throws when the
     * registry is created.
     */
    private fun createPostMigrationRegistry(scope: Scope, parametersHolder: ParametersHolder): PostMigrationRegistry =
        PostMigrationRegistry(
            listOf(
                scope.get<SourceTracksBackfillJob>(),
                scope.get<LastNonTangleAddedAtBackfillJob>(),
                scope.get<EntanglementNormalisationBackfillJob>(),
                scope.get<ListClassificationBackfillJob>(),
                scope.get<AlbumDedupJob>(),
                scope.get<AlbumOrphanCleanupJob>(),
                scope.get<CollectionSyncCursorResetJob>(),
            ),
        )

    /**
     * The migration gate reads only the preferences binding, resolved by its parameter type.
     */
    private fun createMigrationGate(scope: Scope, parametersHolder: ParametersHolder): MigrationGate =
        MigrationGate(preferences = scope.get())

    /**
     * The runner pairs the registry with the user-preference DAO, both resolved by parameter type.
     */
    private fun createPostMigrationRunner(scope: Scope, parametersHolder: ParametersHolder): PostMigrationRunner =
        PostMigrationRunner(
            registry = scope.get(),
            userPreferenceDao = scope.get(),
        )

    /**
     * requiredGates is read from the registry's cutoverGatingKeys once, when this single is
     * created. Building the coordinator therefore also builds the PostMigrationRegistry and every
     * job it lists.
     */
    private fun createCutoverGate(scope: Scope, parametersHolder: ParametersHolder): CutoverCoordinator =
        CutoverCoordinator(
            gate = scope.get(),
            preferences = scope.get(),
            requiredGates = scope.get<PostMigrationRegistry>().cutoverGatingKeys,
        )

    /** WAL compactor for [AppDatabase], driven by the collection-sync state. */
    private fun createWalCompactor(scope: Scope, parametersHolder: ParametersHolder): WalCompactor =
        WalCompactor(
            scope.get<AppDatabase>(),
            scope.get<CollectionState>().session.map { it != null },
        )

    /**
     * PostMigrationDao is requested by explicit type and passed positionally as the job's only
     * argument.
     */
    private fun createWipeSyncEngineStateAfterAlbumDedupJob(scope: Scope, parametersHolder: ParametersHolder): WipeSyncEngineStateAfterAlbumDedupJob =
        WipeSyncEngineStateAfterAlbumDedupJob(scope.get<PostMigrationDao>())

    /**
     * All seven dependencies are positional. The last one is TrackRepository, so resolving this
     * heal job also builds the TangleRepositoryFacade single together with its whole dependency
     * list.
     */
    private fun createRekordboxDefaultSoundVisibilityHealJob(scope: Scope, parametersHolder: ParametersHolder): RekordboxDefaultSoundVisibilityHealJob =
        RekordboxDefaultSoundVisibilityHealJob(
            scope.get<SourceInstanceDao>(),
            scope.get<SourceTrackDao>(),
            scope.get<TrackDao>(),
            scope.get<TrackArtistDao>(),
            scope.get<TrackAlbumDao>(),
            scope.get<AlbumDao>(),
            scope.get<TrackRepository>(),
        )

    /**
     * Resolving this registry builds both cutover jobs. Through the heal job, that also builds
     * TrackRepository.
     */
    private fun createPostCutoverRegistry(scope: Scope, parametersHolder: ParametersHolder): PostCutoverRegistry =
        PostCutoverRegistry(
            listOf(
                scope.get<WipeSyncEngineStateAfterAlbumDedupJob>(),
                scope.get<RekordboxDefaultSoundVisibilityHealJob>(),
            ),
        )

    /**
     * Unlike the post-migration runner, this runner also takes the cutover coordinator along with
     * its registry and preference DAO.
     */
    private fun createPostCutoverRunner(scope: Scope, parametersHolder: ParametersHolder): PostCutoverRunner =
        PostCutoverRunner(
            registry = scope.get(),
            userPreferenceDao = scope.get(),
            cutoverCoordinator = scope.get(),
        )

    /** Track merger. The [AudioVerdictSource] is optional. */
    private fun createTrackMerger(scope: Scope, parametersHolder: ParametersHolder): TrackMergeScanner =
        TrackMergeScanner(
            trackDao = scope.get(),
            trackArtistDao = scope.get(),
            trackAlbumDao = scope.get(),
            mergeSuggestionDao = scope.get(),
            manualSplitStore = scope.get(),
            audioVerdictSource = scope.getOrNull<AudioVerdictSource>(),
        )

    /** Manual-split ledger over the track split pairs and source tracks. */
    private fun createManualSplitStore(scope: Scope, parametersHolder: ParametersHolder): ManualSplitStore =
        ManualSplitStore(
            trackSplitPairDao = scope.get(),
            sourceTrackDao = scope.get(),
        )

    /** Shared subtree rekey, used by [BandcampCopyIdUpgrader]. */
    private fun createBandcampCopyRekeyOperations(scope: Scope, parametersHolder: ParametersHolder): BandcampCopyRekeyOperations =
        BandcampCopyRekeyOperations(
            db = scope.get(),
            sourceTrackDao = scope.get(),
            sourceTrackTagDao = scope.get(),
            sourceTrackPlaylistPositionDao = scope.get(),
            entityMetadataDao = scope.get(),
            visibilityOverrideDao = scope.get(),
            albumSourceDao = scope.get(),
            trackDao = scope.get(),
            collectionSync = scope.get(),
            mutationRecorder = scope.get(),
        )

    /** Bandcamp copy-id upgrader. The [CopyIdResolver] is optional. */
    private fun createTrackSearchIndex(scope: Scope, parametersHolder: ParametersHolder): BandcampCopyIdUpgrader =
        BandcampCopyIdUpgrader(
            sourceTrackDao = scope.get(),
            metadataDao = scope.get(),
            manualSplitStore = scope.get(),
            trackMerger = scope.get(),
            rekeyOperations = scope.get(),
            remoteResolver = scope.getOrNull<CopyIdResolver>(),
        )

    /** User-preference DAO from [AppDatabase]. */
    private fun createUserPreferenceDao(scope: Scope, parametersHolder: ParametersHolder): PreferencesDao =
        scope.get<AppDatabase>().getUserPreferenceDao()

    /** Adapter exposing user-visible library preferences. */
    private fun createLibraryRepository(scope: Scope, parametersHolder: ParametersHolder): TrackLibraryObserver =
        scope.get<LibraryPreferencesAdapter>()

    /** JSON configuration: unknown keys are ignored. */
    private fun configureJson(builder: JsonBuilder) {
        // apply runs the block with the builder as its receiver, so the assignment below sets the
        // flag on the JsonBuilder passed in. Every other setting keeps the value the Json builder
        // started with.
        builder.apply {
            // With this flag set, decoding {"id":1,"extra":2} into a class that declares only id
            // succeeds and drops extra. Without it, the decode would throw a
            // SerializationException.
            ignoreUnknownKeys = true
        }
    }

    /**
     * Each call builds a new Json configured through configureJson. jobsModule registers it as a
     * factory, so every injection point receives its own instance.
     */
    private fun createJson(scope: Scope, parametersHolder: ParametersHolder): Json =
        Json { configureJson(this) }

    /** Tag-snapshot store backed by the snapshot DAO. */
    private fun createSnapshotRepository(scope: Scope, parametersHolder: ParametersHolder): TagSnapshotStore =
        SnapshotRepository(scope.get<AppDatabase>().getSnapshotDao(), scope.get())

    // Koin providers that build repositories, DAOs, sync components and capture services from the scope.
    private fun Scope.provideFilterRepository(params: ParametersHolder): SavedFilterRepository = FilterRepositoryImpl(
        filterDao = get<SavedFilterDao>(),
        syncClient = get<CollectionMutationRecorder>(),
    )

    /**
     * The SQL repository is wired to the saved-filter repository, the sync key deriver, the alias
     * DAO and the CollectionSyncer, each requested by explicit type. SavedFilterRepository comes
     * from provideFilterRepository in the same module, so building this repository also builds the
     * FilterRepositoryImpl chain.
     */
    private fun Scope.provideSourceInstanceRepository(params: ParametersHolder): SourceInstanceRepository = SqlSourceInstanceRepository(
        sourceInstanceDao = get<SourceInstanceDao>(),
        defaultTagDao = get<SourceInstanceDefaultTagDao>(),
        savedFilterRepository = get<SavedFilterRepository>(),
        syncKeyDeriver = get<SyncKeyDeriver>(),
        entityAliasDao = get<EntityAliasDao>(),
        collectionSyncProjector = get<CollectionSyncer>(),
    )

    /**
     * The wiper receives a freshly constructed DatabaseSettings rather than a scope binding. It
     * also receives a reference to the top-level wipe function, handed over uncalled for the wiper
     * to invoke.
     */
    private fun Scope.provideTangleDataWiper(params: ParametersHolder): TangleDataWiper =
        TangleDataWiper(DatabaseSettings(), get<PreferencesRepository>(), ::wipe)

    /**
     * This provider runs once, because it is bound as a single. Every DAO provider below reads
     * from the database it returns.
     */
    private fun Scope.provideAppDatabase(params: ParametersHolder): AppDatabase {
        // The RoomDatabase.Builder must be bound in the same Koin application. addCallback below
        // adds to this same builder instance and returns it.
        val builder = get<RoomDatabase.Builder<AppDatabase>>()
        // The SyncDatabaseCallback wraps a CollectionSyncCursor over PreferencesRepository. It is
        // attached before AppDatabase.get receives the builder, so it is registered before the
        // database is built from that builder.
        return AppDatabase.get(
            builder.addCallback(
                SyncDatabaseCallback(
                    CollectionSyncCursor(
                        preferences = get<PreferencesRepository>(),
                    ),
                ),
            ),
        )
    }

    /**
     * Each DAO provider from here on reads one property of the AppDatabase single. The first DAO
     * requested therefore triggers provideAppDatabase, and every DAO shares that one database.
     */
    private fun Scope.provideTrackDao(params: ParametersHolder): TrackDao = get<AppDatabase>().trackDao

    private fun Scope.provideTagDao(params: ParametersHolder): TagDao = get<AppDatabase>().tagDao

    private fun Scope.provideSourceInstanceDao(params: ParametersHolder): SourceInstanceDao = get<AppDatabase>().sourceInstanceDao

    private fun Scope.provideSourceInstanceDefaultTagDao(params: ParametersHolder): SourceInstanceDefaultTagDao = get<AppDatabase>().sourceInstanceDefaultTagDao

    private fun Scope.provideImageDao(params: ParametersHolder): ImageDao = get<AppDatabase>().imageDao

    private fun Scope.provideArtistDao(params: ParametersHolder): ArtistDao = get<AppDatabase>().artistDao

    private fun Scope.provideTrackArtistDao(params: ParametersHolder): TrackArtistDao = get<AppDatabase>().trackArtistDao

    private fun Scope.provideGenreDao(params: ParametersHolder): GenreDao = get<AppDatabase>().genreDao

    private fun Scope.provideTrackGenreDao(params: ParametersHolder): TrackGenreDao = get<AppDatabase>().trackGenreDao

    /**
     * FilterRepositoryImpl requests this SavedFilterDao binding by its explicit type.
     */
    private fun Scope.provideSavedFilterDao(params: ParametersHolder): SavedFilterDao = get<AppDatabase>().savedFilterDao

    private fun Scope.provideMetadataDao(params: ParametersHolder): EntityMetadataDao = get<AppDatabase>().metadataDao

    private fun Scope.provideVisibilityOverrideDao(params: ParametersHolder): VisibilityOverrideDao = get<AppDatabase>().visibilityOverrideDao

    private fun Scope.provideAlbumDao(params: ParametersHolder): AlbumDao = get<AppDatabase>().albumDao

    private fun Scope.provideTrackAlbumDao(params: ParametersHolder): TrackAlbumDao = get<AppDatabase>().trackAlbumDao

    private fun Scope.provideAlbumSourceDao(params: ParametersHolder): AlbumSourceDao = get<AppDatabase>().albumSourceDao

    private fun Scope.provideTagUsageStatsDao(params: ParametersHolder): TagUsageStatsDao = get<AppDatabase>().tagUsageStatsDao

    private fun Scope.provideLinkGroupDao(params: ParametersHolder): LinkGroupDao = get<AppDatabase>().linkGroupDao

    private fun Scope.provideLinkedTagTrackDao(params: ParametersHolder): LinkedTagTrackDao = get<AppDatabase>().linkedTagTrackDao

    private fun Scope.provideTrackColorDao(params: ParametersHolder): TrackColorDao = get<AppDatabase>().trackColorDao

    private fun Scope.provideMergeSuggestionDao(params: ParametersHolder): MergeSuggestionDao = get<AppDatabase>().mergeSuggestionDao

    private fun Scope.provideSourceTrackDao(params: ParametersHolder): SourceTrackDao = get<AppDatabase>().sourceTrackDao

    private fun Scope.provideSourceTrackTagDao(params: ParametersHolder): SourceTrackTagDao = get<AppDatabase>().sourceTrackTagDao

    private fun Scope.provideSourceTrackPlaylistPositionDao(params: ParametersHolder): SourceTrackPlaylistPositionDao = get<AppDatabase>().sourceTrackPlaylistPositionDao

    private fun Scope.provideLibraryFolderDao(params: ParametersHolder): LibraryFolderDao = get<AppDatabase>().libraryFolderDao

    /**
     * This binding reads the snapshotDao property. The appModule definitions instead call
     * getSnapshotDao on the resolved database, so they never go through this SnapshotDao single.
     */
    private fun Scope.provideSnapshotDao(params: ParametersHolder): SnapshotDao = get<AppDatabase>().snapshotDao

    private fun Scope.provideOutboxDao(params: ParametersHolder): OutboxDao = get<AppDatabase>().outboxDao

    private fun Scope.provideObservationDeliveryReceiptDao(params: ParametersHolder): ObservationDeliveryReceiptDao = get<AppDatabase>().observationDeliveryReceiptDao

    private fun Scope.provideObservationClientStateDao(params: ParametersHolder): ObservationClientStateDao = get<AppDatabase>().observationClientStateDao

    private fun Scope.provideSyncInboxDao(params: ParametersHolder): SyncInboxDao = get<AppDatabase>().syncInboxDao

    private fun Scope.provideSyncMetaDao(params: ParametersHolder): SyncMetaDao = get<AppDatabase>().syncMetaDao

    private fun Scope.provideSyncDigestDao(params: ParametersHolder): SyncDigestDao = get<AppDatabase>().syncDigestDao

    private fun Scope.provideCollectionDirtyDao(params: ParametersHolder): CollectionDirtyDao = get<AppDatabase>().collectionDirtyDao

    private fun Scope.provideTrackSplitPairDao(params: ParametersHolder): TrackSplitPairDao = get<AppDatabase>().trackSplitPairDao

    private fun Scope.provideSyncDeadLetterDao(params: ParametersHolder): SyncDeadLetterDao = get<AppDatabase>().syncDeadLetterDao

    private fun Scope.provideSyncRebaselineLocalEditDao(params: ParametersHolder): SyncRebaselineLocalEditDao = get<AppDatabase>().syncRebaselineLocalEditDao

    /**
     * SqlSourceInstanceRepository requests this alias DAO by its explicit type.
     */
    private fun Scope.provideEntityAliasDao(params: ParametersHolder): EntityAliasDao = get<AppDatabase>().entityAliasDao

    private fun Scope.provideCapturePostDao(params: ParametersHolder): CapturePostDao = get<AppDatabase>().capturePostDao

    private fun Scope.provideCapturePostParseDao(params: ParametersHolder): CapturePostParseDao = get<AppDatabase>().capturePostParseDao

    private fun Scope.provideCaptureExtractionDao(params: ParametersHolder): CaptureExtractionDao = get<AppDatabase>().captureExtractionDao

    private fun Scope.provideCaptureExtractionStateDao(params: ParametersHolder): CaptureExtractionStateDao = get<AppDatabase>().captureExtractionStateDao

    private fun Scope.provideCaptureMatchHintDao(params: ParametersHolder): CaptureMatchHintDao = get<AppDatabase>().captureMatchHintDao

    private fun Scope.providePendingTrackMatchDao(params: ParametersHolder): PendingTrackMatchDao = get<AppDatabase>().pendingTrackMatchDao

    private fun Scope.provideLiveSyncJournalDao(params: ParametersHolder): LiveSyncJournalDao = get<AppDatabase>().liveSyncJournalDao

    /**
     * This returns null, not an error, when no CaptureSearchRunner is bound. Otherwise it returns
     * that runner's state flow.
     */
    private fun Scope.provideCaptureStateFlow(): StateFlow<RememberState>? = getOrNull<CaptureSearchRunner>()?.state

    /**
     * The search-state provider is a lambda over this Scope. The CaptureSearchRunner lookup
     * therefore happens each time CaptureStore invokes the lambda, not when the store is built, so
     * the store can be created before the runner, or with no runner binding at all.
     */
    private fun Scope.provideCaptureRepository(params: ParametersHolder): CapturePostStore = CaptureStore(
        postDao = get<CapturePostDao>(),
        parseDao = get<CapturePostParseDao>(),
        extractionDao = get<CaptureExtractionDao>(),
        stateDao = get<CaptureExtractionStateDao>(),
        hintDao = get<CaptureMatchHintDao>(),
        searchStatesProvider = { provideCaptureStateFlow() },
    )

    /**
     * syncAllowed is taken from the platform info at resolution time rather than from the scope, so
     * it cannot be replaced by a different binding.
     */
    private fun Scope.provideCollectionSyncSettings(params: ParametersHolder): CollectionSelector =
        CollectionSelector(
            syncAllowed = createPlatformInfo().isEnabled,
        )

    /**
     * The SyncSessionController binding is a MutationCaptureGate. It combines preferences, auth
     * state, the entitlement manager as syncAllowance, and a collection selector resolved by
     * parameter type. CollectionMutationRecorder receives this object as its syncPolicy.
     */
    private fun Scope.provideSyncSessionController(params: ParametersHolder): SyncSessionController =
        MutationCaptureGate(
            PreferencesRepository = get<PreferencesRepository>(),
            authState = get<AuthStateService>(),
            syncAllowance = get<EntitlementManager>(),
            collectionSelector = get(),
        )

    /**
     * The rebaseline gate needs RebaselineLocalEdits and the PreferencesDao, which jobsModule
     * binds through createUserPreferenceDao. Resolving this gate therefore needs jobsModule
     * loaded.
     */
    private fun Scope.provideCollectionSyncRebaselineGate(params: ParametersHolder): CollectionSyncRebaselineGate =
        CollectionSyncRebaselineGate(
            prefs = get<PreferencesDao>(),
            rebaselineLocalEdits = get<RebaselineLocalEdits>(),
        )

    /**
     * Building the recorder pulls in the session controller, the rebaseline gate, a SyncLabel
     * target, the database and three sync DAOs. FilterRepositoryImpl takes this recorder as its
     * syncClient, so the first saved-filter repository request builds this whole chain.
     */
    private fun Scope.provideSyncOutboxProcessor(params: ParametersHolder): CollectionMutationRecorder =
        CollectionMutationRecorder(
            outboxDao = get<OutboxDao>(),
            syncMetaDao = get<SyncMetaDao>(),
            syncPolicy = get<SyncSessionController>(),
            collectionSyncTarget = get<SyncLabel>(),
            database = get<AppDatabase>(),
            rebaselineGate = get<CollectionSyncRebaselineGate>(),
            deadLetterDao = get<SyncDeadLetterDao>(),
        )

    /**
     * Each single here is registered under the type of the object its block constructs, unless a
     * type is given explicitly, as for PreferencePushListener and StringSetStore. The unqualified
     * get() calls resolve by constructor parameter type.
     */
    val appModule = module {

        // ========== Capture unsubmitted-post reconciliation ==========

        // The last dependency is optional; the remaining constructor arguments keep their defaults.
        single { CaptureUnsubmittedPostReconciler(get(), get(), get(), get(), get(), getOrNull()) }

        // ========== Capture Engine ==========
        single {
            // This single is registered under the concrete CaptureRepository type. It is separate
            // from the CapturePostStore binding, which is a CaptureStore built by
            // provideCaptureRepository.
            CaptureRepository(
                postDao = get(),
                parseDao = get(),
                extractionDao = get(),
                extractionStateDao = get(),
                trackDao = get(),
                mutationRecorder = get(),
                contentCapture = get()
            )
        }

        // One SearchQueryState serves the whole Koin application, so every class that injects it
        // sees the same state.
        single { SearchQueryState() }

        // ========== Preference dispatch ==========
        // The gate runs on the capture dispatcher; the roaming preference syncer on the capture scope.
        single {
            // Resolving GatedDispatch needs a CoroutineDispatcher bound under the
            // "CaptureDispatcher" qualifier. The gate argument is resolved by parameter type.
            GatedDispatch(
                dispatcher = get<CoroutineDispatcher>(named("CaptureDispatcher")),
                gate = get(),
            )
        }
        // Registered only under the PreferencePushListener interface. Asking Koin for RemotePreferenceSyncer
        // by its concrete type will not find this definition.
        single<RoamingPreferenceCatalog.PreferencePushListener> {
            // The syncClient argument is resolved by parameter type at the first request for a
            // PreferencePushListener. The CaptureScope binding must exist by then.
            RoamingPreferenceCatalog.RemotePreferenceSyncer(
                scope = get<CoroutineScope>(named("CaptureScope")),
                syncClient = get(),
            )
        }

        // ========== Sync Key Manager ==========
        single<StringSetStore> {
            // SyncKeyManager is exposed only as StringSetStore, so a request for SyncKeyManager by
            // its own type does not match this definition.
            SyncKeyManager(
                preferences = get(),
                dao = get(),
                fallbackResolver = get(),
            )
        }

        // ========== Cross-source entity capture (used by BackupSync) ==========
        single {
            // This single is built on first request. Its snapshot DAO comes from calling
            // getSnapshotDao with the resolved database, as in the cleaner, backup sync and entity
            // store definitions below.
            CollectionSyncCaptureOperations(
                trackDao = get(),
                sourceInstanceDao = get(),
                snapshotDao = getSnapshotDao(get()),
                sourceTrackDao = get(),
                tagDao = get(),
                sourceTrackTagDao = get(),
                sourcePlaylistPositionDao = get(),
                linkGroupDao = get(),
                albumDao = get(),
                albumSourceDao = get(),
                trackAlbumDao = get(),
                artistDao = get(),
                trackArtistDao = get(),
                genreDao = get(),
                trackGenreDao = get(),
                entityMetadataDao = get(),
                imageDao = get(),
                savedFilterDao = get(),
                sourceInstanceDefaultTagDao = get(),
                preferencesRepository = get(),
                mutationRecorder = get(),
                gatedDispatch = get()
            )
        }

        // ========== Source Instance Cleaner ==========
        single {
            // The cleaner holds DAOs across sync metadata, source instances, source tracks, tags,
            // snapshots, folders, albums, tracks and visibility overrides. All of them are
            // resolved when the cleaner is first requested.
            SourceInstanceCleaner(
                syncMetaDao = get(),
                sourceInstanceDao = get(),
                sourceTrackDao = get(),
                sourceTrackTagDao = get(),
                sourceTrackPlaylistPositionDao = get(),
                tagDao = get(),
                snapshotDao = getSnapshotDao(get()),
                libraryFolderDao = get(),
                sourceInstanceDefaultTagDao = get(),
                albumSourceDao = get(),
                albumDao = get(),
                trackDao = get(),
                visibilityOverrideDao = get(),
            )
        }

        // ========== Collection Backup Sync ==========
        single {
            // Backup sync takes the capture operations plus DAOs spanning almost every table,
            // including capture, split-pair and collection-dirty data. It receives both a
            // preferencesDao and a preferencesRepository.
            CollectionBackupSync(
                captureOperations = get(),
                sourceInstanceDao = get(),
                snapshotDao = getSnapshotDao(get()),
                trackDao = get(),
                sourceTrackDao = get(),
                tagDao = get(),
                sourceTrackTagDao = get(),
                sourcePlaylistPositionDao = get(),
                linkGroupDao = get(),
                albumDao = get(),
                albumSourceDao = get(),
                trackAlbumDao = get(),
                artistDao = get(),
                trackArtistDao = get(),
                genreDao = get(),
                trackGenreDao = get(),
                imageDao = get(),
                libraryFolderDao = get(),
                savedFilterDao = get(),
                sourceInstanceDefaultTagDao = get(),
                visibilityOverrideDao = get(),
                capturePostDao = get(),
                captureExtractionStateDao = get(),
                trackSplitPairDao = get(),
                preferencesDao = get(),
                preferencesRepository = get(),
                collectionDirtyDao = get()
            )
        }

        // ========== Canonical Entity Store ==========
        single {
            // This is the widest definition in the module. urlResolver uses getOrNull, so it is
            // null when nothing matching is bound. Every other argument makes resolution throw if
            // its binding is absent.
            EntityStore(
                trackDao = get(),
                sourceInstanceDao = get(),
                snapshotDao = getSnapshotDao(get()),
                sourceTrackDao = get(),
                tagDao = get(),
                sourceTrackTagDao = get(),
                sourcePlaylistPositionDao = get(),
                linkGroupDao = get(),
                albumDao = get(),
                albumSourceDao = get(),
                trackAlbumDao = get(),
                artistDao = get(),
                trackArtistDao = get(),
                genreDao = get(),
                trackGenreDao = get(),
                metadataDao = get(),
                imageDao = get(),
                libraryFolderDao = get(),
                savedFilterDao = get(),
                sourceInstanceDefaultTagDao = get(),
                entityAliasDao = get(),
                capturePostDao = get(),
                capturePostParseDao = get(),
                captureExtractionDao = get(),
                captureExtractionStateDao = get(),
                captureMatchHintDao = get(),
                trackSplitPairDao = get(),
                preferencesRepository = get(),
                trackSyncMerger = get(),
                sourceInstanceCleaner = get(),
                syncMetaDao = get(),
                visibilityOverrideDao = get(),
                sourceChangeNotifier = get(),
                sourceVisibilityWriter = get(),
                syncLabel = get(),
                urlResolver = getOrNull()
            )
        }

        // ========== Post-Migration DAO ==========
        single {
            // The binding is registered under the return type of getPostMigrationDao, called with
            // the AppDatabase single.
            getPostMigrationDao(get<AppDatabase>())
        }

        // ========== Album Merge Suggestion DAO ==========
        single {
            // The binding is registered under the return type of getAlbumMergeSuggestionDao,
            // called with the AppDatabase single.
            getAlbumMergeSuggestionDao(get<AppDatabase>())
        }
    }

    /** Registers the database, DAO, repository and sync providers above. */
    val providersModule: Module = module {
        // The ParametersHolder is passed to each provider but never read. Because every binding
        // here is a single, parameters given at a later get would have no effect anyway.
        single<AppDatabase> { provideAppDatabase(it) }
        single<SavedFilterRepository> { provideFilterRepository(it) }
        single<SourceInstanceRepository> { provideSourceInstanceRepository(it) }
        single<TangleDataWiper> { provideTangleDataWiper(it) }
        // The DAO singles cache the object the database property returned on first request. After
        // that, the property is not read again through Koin.
        single<TrackDao> { provideTrackDao(it) }
        single<TagDao> { provideTagDao(it) }
        single<SourceInstanceDao> { provideSourceInstanceDao(it) }
        single<SourceInstanceDefaultTagDao> { provideSourceInstanceDefaultTagDao(it) }
        single<ImageDao> { provideImageDao(it) }
        single<ArtistDao> { provideArtistDao(it) }
        single<TrackArtistDao> { provideTrackArtistDao(it) }
        single<GenreDao> { provideGenreDao(it) }
        single<TrackGenreDao> { provideTrackGenreDao(it) }
        single<SavedFilterDao> { provideSavedFilterDao(it) }
        single<EntityMetadataDao> { provideMetadataDao(it) }
        single<VisibilityOverrideDao> { provideVisibilityOverrideDao(it) }
        single<AlbumDao> { provideAlbumDao(it) }
        single<TrackAlbumDao> { provideTrackAlbumDao(it) }
        single<AlbumSourceDao> { provideAlbumSourceDao(it) }
        single<TagUsageStatsDao> { provideTagUsageStatsDao(it) }
        single<LinkGroupDao> { provideLinkGroupDao(it) }
        single<LinkedTagTrackDao> { provideLinkedTagTrackDao(it) }
        single<TrackColorDao> { provideTrackColorDao(it) }
        single<MergeSuggestionDao> { provideMergeSuggestionDao(it) }
        single<SourceTrackDao> { provideSourceTrackDao(it) }
        single<SourceTrackTagDao> { provideSourceTrackTagDao(it) }
        single<SourceTrackPlaylistPositionDao> { provideSourceTrackPlaylistPositionDao(it) }
        single<LibraryFolderDao> { provideLibraryFolderDao(it) }
        single<SnapshotDao> { provideSnapshotDao(it) }
        single<OutboxDao> { provideOutboxDao(it) }
        single<ObservationDeliveryReceiptDao> { provideObservationDeliveryReceiptDao(it) }
        single<ObservationClientStateDao> { provideObservationClientStateDao(it) }
        single<SyncInboxDao> { provideSyncInboxDao(it) }
        single<SyncMetaDao> { provideSyncMetaDao(it) }
        single<SyncDigestDao> { provideSyncDigestDao(it) }
        single<CollectionDirtyDao> { provideCollectionDirtyDao(it) }
        single<TrackSplitPairDao> { provideTrackSplitPairDao(it) }
        single<SyncDeadLetterDao> { provideSyncDeadLetterDao(it) }
        single<SyncRebaselineLocalEditDao> { provideSyncRebaselineLocalEditDao(it) }
        single<EntityAliasDao> { provideEntityAliasDao(it) }
        single<CapturePostDao> { provideCapturePostDao(it) }
        single<CapturePostParseDao> { provideCapturePostParseDao(it) }
        single<CaptureExtractionDao> { provideCaptureExtractionDao(it) }
        single<CaptureExtractionStateDao> { provideCaptureExtractionStateDao(it) }
        single<CaptureMatchHintDao> { provideCaptureMatchHintDao(it) }
        single<PendingTrackMatchDao> { providePendingTrackMatchDao(it) }
        single<LiveSyncJournalDao> { provideLiveSyncJournalDao(it) }
        // CapturePostStore resolves to a CaptureStore, not to the CaptureRepository single in
        // appModule.
        single<CapturePostStore> { provideCaptureRepository(it) }
        // syncAllowed is fixed when this single is created. A later change in the platform info's
        // isEnabled is not picked up by this instance.
        single<CollectionSelector> { provideCollectionSyncSettings(it) }
        // Registering SyncSessionController here gives CollectionMutationRecorder its syncPolicy.
        single<SyncSessionController> { provideSyncSessionController(it) }
        single<CollectionSyncRebaselineGate> { provideCollectionSyncRebaselineGate(it) }
        // This binding comes from provideSyncOutboxProcessor, which builds a
        // CollectionMutationRecorder.
        single<CollectionMutationRecorder> { provideSyncOutboxProcessor(it) }
    }

    /** Registers the post-migration, cutover and other jobs above. */
    val jobsModule: Module = module {
        // The cache is built from the AppScope coroutine scope and the cutover coordinator's
        // readMode flow. The first cache request therefore also constructs CutoverCoordinator, its
        // registry and the seven post-migration jobs.
        single<FilterResultCache> { createFilterResultCache(this, it) }
        // Each job single below wraps one create function above. A job is built only when a
        // registry, a runner or a direct request first asks for it.
        single<AlbumDedupJob> { createAlbumDedupJob(this, it) }
        single<AlbumOrphanCleanupJob> { createAlbumOrphanCleanupJob(this, it) }
        single<LastNonTangleAddedAtBackfillJob> { createLastNonTangleAddedAtBackfillJob(this, it) }
        single<SourceTracksBackfillJob> { createSourceTracksBackfillJob(this, it) }
        single<EntanglementNormalisationBackfillJob> { createEntanglementNormalisationBackfillJob(this, it) }
        single<ListClassificationBackfillJob> { createListClassificationBackfillJob(this, it) }
        single<CollectionSyncCursorResetJob> { createCollectionSyncCursorResetJob(this, it) }
        single<PostMigrationRegistry> { createPostMigrationRegistry(this, it) }
        single<MigrationGate> { createMigrationGate(this, it) }
        single<PostMigrationRunner> { createPostMigrationRunner(this, it) }
        // CutoverCoordinator is bound from createCutoverGate.
        single<CutoverCoordinator> { createCutoverGate(this, it) }
        // The compactor receives a Boolean flow from CollectionState's session, true while a
        // session is non-null and false when it is null. For example, a null session emits false.
        single<WalCompactor> { createWalCompactor(this, it) }
        single<WipeSyncEngineStateAfterAlbumDedupJob> { createWipeSyncEngineStateAfterAlbumDedupJob(this, it) }
        single<RekordboxDefaultSoundVisibilityHealJob> { createRekordboxDefaultSoundVisibilityHealJob(this, it) }
        single<PostCutoverRegistry> { createPostCutoverRegistry(this, it) }
        single<PostCutoverRunner> { createPostCutoverRunner(this, it) }
        // The scanner is built with a null audio verdict source when no AudioVerdictSource is
        // bound.
        single<TrackMergeScanner> { createTrackMerger(this, it) }
        single<ManualSplitStore> { createManualSplitStore(this, it) }
        // The rekey operations resolve collectionSync and mutationRecorder by parameter type,
        // alongside the database and seven DAO arguments.
        single<BandcampCopyRekeyOperations> { createBandcampCopyRekeyOperations(this, it) }
        // BandcampCopyIdUpgrader is bound from createTrackSearchIndex and still builds when no
        // CopyIdResolver exists, with remoteResolver set to null.
        single<BandcampCopyIdUpgrader> { createTrackSearchIndex(this, it) }
        // PreferencesDao comes from getUserPreferenceDao on AppDatabase. The rebaseline gate
        // requests it by explicit type, so sync wiring in providersModule depends on this module
        // being loaded.
        single<PreferencesDao> { createUserPreferenceDao(this, it) }
        // TrackLibraryObserver is the instance returned by the LibraryPreferencesAdapter binding,
        // cast to this type, not a newly built object.
        single<TrackLibraryObserver> { createLibraryRepository(this, it) }
        // This is the only factory in the file: every injection of Json receives a new instance.
        factory<Json> { createJson(this, it) }
        // SnapshotRepository gets its DAO from getSnapshotDao on AppDatabase, plus a second
        // argument resolved by parameter type.
        single<TagSnapshotStore> { createSnapshotRepository(this, it) }
    }
}
