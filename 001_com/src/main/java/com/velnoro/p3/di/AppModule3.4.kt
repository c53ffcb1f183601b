package com.velnoro.p3.di

import com.velnoro.p3.app.cutover.CutoverCoordinator
import com.velnoro.app.data.preferences.LibraryPreferencesAdapter
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.PostMigrationRunner
import com.velnoro.p3.data.room.WalCompactor
import com.velnoro.p3.data.room.cache.FilterResultCache
import com.velnoro.p3.data.room.cutover.PostCutoverRegistry
import com.velnoro.p3.data.room.cutover.PostCutoverRunner
import com.velnoro.p3.data.room.cutover.jobs.RekordboxDefaultSoundVisibilityHealJob
import com.velnoro.p3.data.room.cutover.jobs.WipeSyncEngineStateAfterAlbumDedupJob
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.getSnapshotDao
import com.velnoro.p3.data.room.getUserPreferenceDao
import com.velnoro.p3.data.room.migration.MigrationGate
import com.velnoro.p3.data.room.migration.PostMigrationRegistry
import com.velnoro.p3.data.room.migration.jobs.AlbumDedupJob
import com.velnoro.p3.data.room.migration.jobs.AlbumOrphanCleanupJob
import com.velnoro.p3.data.room.migration.jobs.CollectionSyncCursorResetJob
import com.velnoro.p3.data.room.migration.jobs.EntanglementNormalisationBackfillJob
import com.velnoro.p3.data.room.migration.jobs.LastNonTangleAddedAtBackfillJob
import com.velnoro.p3.data.room.migration.jobs.ListClassificationBackfillJob
import com.velnoro.p3.data.room.migration.jobs.SourceTracksBackfillJob
import com.velnoro.p3.data.room.operations.BandcampCopyRekeyOperations
import com.velnoro.p3.data.room.operations.ManualSplitStore
import com.velnoro.data.sync.SnapshotRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.library.TrackLibraryObserver
import com.velnoro.domain.merge.AudioVerdictSource
import com.velnoro.domain.merge.TrackMergeScanner
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.domain.sync.collection.CollectionState
import com.velnoro.music.platform.BandcampCopyIdUpgrader
import com.velnoro.platform.search.permalink.CopyIdResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin factory functions for migration jobs, cutover jobs, DAOs, repositories and related services.
object AppModule3 {
    /** Filter-result cache running on the "AppScope" coroutine scope. */
    private fun createFilterResultCache(scope: Scope, parametersHolder: ParametersHolder): FilterResultCache =
        FilterResultCache(
            scope = scope.get<CoroutineScope>(named("AppScope")),
            enabledProvider = scope.get<CutoverCoordinator>().readMode,
            logger = scope.get(),
            0,
            topicObserver = scope.get(),
        )

    /**
     * AlbumDedupJob works through PostMigrationDao only and has no direct AlbumDao dependency.
     */
    private fun createAlbumDedupJob(scope: Scope, parametersHolder: ParametersHolder): AlbumDedupJob =
        AlbumDedupJob(
            postMigrationDao = scope.get(),
        )

    /**
     * Orphan cleanup works through AlbumDao, not PostMigrationDao.
     */
    private fun createAlbumOrphanCleanupJob(scope: Scope, parametersHolder: ParametersHolder): AlbumOrphanCleanupJob =
        AlbumOrphanCleanupJob(
            albumDao = scope.get(),
        )

    /**
     * This job's only dependency is PostMigrationDao.
     */
    private fun createLastNonTangleAddedAtBackfillJob(scope: Scope, parametersHolder: ParametersHolder): LastNonTangleAddedAtBackfillJob =
        LastNonTangleAddedAtBackfillJob(postMigrationDao = scope.get())

    /**
     * This job needs the database itself as well as the DAO, unlike the other backfill jobs here.
     */
    private fun createSourceTracksBackfillJob(scope: Scope, parametersHolder: ParametersHolder): SourceTracksBackfillJob =
        SourceTracksBackfillJob(
            db = scope.get(),
            postMigrationDao = scope.get(),
        )

    /**
     * This job's only dependency is PostMigrationDao.
     */
    private fun createEntanglementNormalisationBackfillJob(scope: Scope, parametersHolder: ParametersHolder): EntanglementNormalisationBackfillJob =
        EntanglementNormalisationBackfillJob(postMigrationDao = scope.get())

    /**
     * This job's only dependency is PostMigrationDao.
     */
    private fun createListClassificationBackfillJob(scope: Scope, parametersHolder: ParametersHolder): ListClassificationBackfillJob =
        ListClassificationBackfillJob(postMigrationDao = scope.get())

    /**
     * This job needs both the user-preferences repository and the raw preferences DAO. Both must
     * be bound before the registry is resolved.
     */
    private fun createCollectionSyncCursorResetJob(scope: Scope, parametersHolder: ParametersHolder): CollectionSyncCursorResetJob =
        CollectionSyncCursorResetJob(
            userPreferencesRepository = scope.get(),
            preferencesDao = scope.get(),
        )

    /**
     * Jobs are handed to the registry in this list order, so AlbumOrphanCleanupJob comes after
     * AlbumDedupJob and CollectionSyncCursorResetJob comes last. Resolving the registry builds all
     * seven jobs at once.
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
     * The gate reads its state through the preferences DAO. The cutover coordinator depends on it.
     */
    private fun createMigrationGate(scope: Scope, parametersHolder: ParametersHolder): MigrationGate =
        MigrationGate(preferencesDao = scope.get())

    /**
     * The runner takes the registry defined above, so it sees the same seven jobs in the same
     * order.
     */
    private fun createPostMigrationRunner(scope: Scope, parametersHolder: ParametersHolder): PostMigrationRunner =
        PostMigrationRunner(
            registry = scope.get(),
            dao = scope.get(),
        )

    /**
     * The gating keys come from PostMigrationRegistry. Resolving the coordinator therefore also
     * builds the registry and every migration job. FilterResultCache reads readMode from this
     * coordinator, so building the cache pulls in the same chain.
     */
    private fun createCutoverGate(scope: Scope, parametersHolder: ParametersHolder): CutoverCoordinator =
        CutoverCoordinator(
            migrationGate = scope.get(),
            preferencesDao = scope.get(),
            gatingKeys = scope.get<PostMigrationRegistry>().cutoverGatingKeys,
        )

    /** WAL compactor for [AppDatabase], driven by the collection-sync state. */
    private fun createWalCompactor(scope: Scope, parametersHolder: ParametersHolder): WalCompactor =
        WalCompactor(
            scope.get<AppDatabase>(),
            scope.get<CollectionState>().state.map { it.isActive },
        )

    /**
     * The only dependency is PostMigrationDao, named explicitly because the argument is
     * positional.
     */
    private fun createWipeSyncEngineStateAfterAlbumDedupJob(scope: Scope, parametersHolder: ParametersHolder): WipeSyncEngineStateAfterAlbumDedupJob =
        WipeSyncEngineStateAfterAlbumDedupJob(scope.get<PostMigrationDao>())

    /**
     * All six DAOs and TrackRepository are resolved when the job is built. A missing binding for
     * any one of them fails construction, not the job run.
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
     * Post-cutover jobs are passed in this order: the sync-engine wipe comes before the Rekordbox
     * visibility heal. Adding a job means adding it to this list and giving it a factory of its
     * own.
     */
    private fun createPostCutoverRegistry(scope: Scope, parametersHolder: ParametersHolder): PostCutoverRegistry =
        PostCutoverRegistry(
            listOf(
                scope.get<WipeSyncEngineStateAfterAlbumDedupJob>(),
                scope.get<RekordboxDefaultSoundVisibilityHealJob>(),
            ),
        )

    /**
     * Unlike PostMigrationRunner, this runner also takes the coordinator.
     */
    private fun createPostCutoverRunner(scope: Scope, parametersHolder: ParametersHolder): PostCutoverRunner =
        PostCutoverRunner(
            registry = scope.get(),
            dao = scope.get(),
            coordinator = scope.get(),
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
            entityMetadataDao = scope.get(),
            manualSplitStore = scope.get(),
            trackRepository = scope.get(),
            bandcampCopyRekeyOperations = scope.get(),
            copyIdResolver = scope.getOrNull<CopyIdResolver>(),
        )

    /** User-preference DAO from [AppDatabase]. */
    private fun createUserPreferenceDao(scope: Scope, parametersHolder: ParametersHolder): PreferencesDao =
        scope.get<AppDatabase>().getUserPreferenceDao()

    /** Adapter exposing user-visible library preferences. */
    private fun createLibraryRepository(scope: Scope, parametersHolder: ParametersHolder): TrackLibraryObserver =
        scope.get<LibraryPreferencesAdapter>()

    /** JSON configuration: unknown keys are ignored. */
    private fun configureJson(builder: JsonBuilder) {
        builder.apply {
            // When decoding, input keys with no matching property are dropped instead of raising
            // SerializationException. Payloads with extra fields still decode.
            ignoreUnknownKeys = true
        }
    }

    /**
     * Each call builds a new Json instance. Every setting comes from configureJson, so new options
     * belong there.
     */
    private fun createJson(scope: Scope, parametersHolder: ParametersHolder): Json =
        Json { configureJson(this) }

    /** Tag-snapshot store backed by the snapshot DAO. */
    private fun createSnapshotRepository(scope: Scope, parametersHolder: ParametersHolder): TagSnapshotStore =
        SnapshotRepository(scope.get<AppDatabase>().getSnapshotDao(), scope.get())
}
