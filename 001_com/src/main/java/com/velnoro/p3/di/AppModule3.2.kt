package com.velnoro.p3.di

import androidx.room3.RoomDatabase
import com.velnoro.app.PlatformInfoProvider
import com.velnoro.p3.data.capture.CaptureStore
import com.velnoro.p3.data.filtering.FilterRepositoryImpl
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.DatabaseSettings
import com.velnoro.p3.data.room.SqlSourceInstanceRepository
import com.velnoro.p3.data.room.albumDao
import com.velnoro.p3.data.room.albumSourceDao
import com.velnoro.p3.data.room.artistDao
import com.velnoro.p3.data.room.captureExtractionDao
import com.velnoro.p3.data.room.captureExtractionStateDao
import com.velnoro.p3.data.room.captureMatchHintDao
import com.velnoro.p3.data.room.capturePostDao
import com.velnoro.p3.data.room.capturePostParseDao
import com.velnoro.p3.data.room.collectionDirtyDao
import com.velnoro.p3.data.room.entityAliasDao
import com.velnoro.p3.data.room.genreDao
import com.velnoro.p3.data.room.imageDao
import com.velnoro.p3.data.room.libraryFolderDao
import com.velnoro.p3.data.room.linkGroupDao
import com.velnoro.p3.data.room.linkedTagTrackDao
import com.velnoro.p3.data.room.liveSyncJournalDao
import com.velnoro.p3.data.room.mergeSuggestionDao
import com.velnoro.p3.data.room.metadataDao
import com.velnoro.p3.data.room.observationClientStateDao
import com.velnoro.p3.data.room.observationDeliveryReceiptDao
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
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.CollectionSyncRebaselineGate
import com.velnoro.data.sync.MutationCaptureGate
import com.velnoro.data.sync.RebaselineLocalEdits
import com.velnoro.data.sync.SyncDatabaseCallback
import com.velnoro.data.sync.SyncKeyDeriver
import com.velnoro.data.sync.SyncSessionController
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.app.domain.capture.CapturePostStore
import com.velnoro.app.domain.capture.CaptureSearchRunner
import com.velnoro.app.domain.capture.RememberState
import com.velnoro.djlibrary.domain.core.SourceInstanceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.filtering.SavedFilterRepository
import com.velnoro.app.domain.sync.SyncService
import com.velnoro.app.domain.sync.TrackSyncService
import com.velnoro.domain.sync.collection.CollectionSyncController
import com.velnoro.domain.sync.collection.CollectionSyncCursor
import com.velnoro.domain.sync.collection.CollectionSyncOptions
import com.velnoro.domain.sync.collection.CollectionSyncSettings
import com.velnoro.domain.sync.collection.CollectionSyncer
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.p3.platform.tangle.TangleDataWiper
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin providers that build repositories, DAOs, sync components and capture services from the scope.
private fun Scope.provideFilterRepository(params: ParametersHolder): SavedFilterRepository = FilterRepositoryImpl(
    savedFilterDao = get<SavedFilterDao>(),
    recorder = get<CollectionMutationRecorder>(),
)

/**
 * Resolving this repository also builds SavedFilterRepository, which needs
 * CollectionMutationRecorder. That chain reaches AppDatabase, so the first call here can open the
 * database. Any binding that resolves SourceInstanceRepository back from within that chain would
 * recurse.
 */
private fun Scope.provideSourceInstanceRepository(params: ParametersHolder): SourceInstanceRepository = SqlSourceInstanceRepository(
    dao = get<SourceInstanceDao>(),
    instanceDefaultTags = get<SourceInstanceDefaultTagDao>(),
    filterRepository = get<SavedFilterRepository>(),
    keyDeriver = get<SyncKeyDeriver>(),
    aliasDao = get<EntityAliasDao>(),
    collectionSyncer = get<CollectionSyncer>(),
)

/**
 * The controller is the TrackRepository object itself, cast to CollectionSyncController rather
 * than built as a separate object. If the bound TrackRepository does not implement
 * CollectionSyncController, resolution throws ClassCastException here instead of failing at
 * startup.
 */
private fun Scope.provideCollectionSyncController(params: ParametersHolder): CollectionSyncController = get<TrackRepository>() as CollectionSyncController

/**
 * SyncService is backed by the same TrackRepository binding that provideCollectionSyncController
 * casts.
 */
private fun Scope.provideSyncService(params: ParametersHolder): SyncService = TrackSyncService(get<TrackRepository>())

/**
 * A new DatabaseSettings is created on every call of this provider rather than resolved from the
 * scope.
 */
private fun Scope.provideTangleDataWiper(params: ParametersHolder): TangleDataWiper =
    TangleDataWiper(DatabaseSettings(), get<PreferencesRepository>()) { }

/**
 * This is the only place the sync callback is attached, so every DAO provider below sees a
 * database that carries it.
 */
private fun Scope.provideAppDatabase(params: ParametersHolder): AppDatabase {
    // The builder is resolved from the scope rather than created here; this provider only adds the
    // sync callback and builds.
    val builder = get<RoomDatabase.Builder<AppDatabase>>()
    // addCallback must run on the builder before AppDatabase.get builds the database, because Room
    // only invokes callbacks registered before build. Moving it after construction would mean
    // SyncDatabaseCallback never sees the create or open events.
    return AppDatabase.get(
        builder.addCallback(
            SyncDatabaseCallback(
                CollectionSyncCursor(
                    prefs = get<PreferencesRepository>(),
                ),
            ),
        ),
    )
}

/**
 * Every DAO provider from here on reads its accessor off the AppDatabase binding. All DAOs
 * therefore share that binding's lifetime and its callback, and none of them opens a database on
 * its own.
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

private fun Scope.provideEntityAliasDao(params: ParametersHolder): EntityAliasDao = get<AppDatabase>().entityAliasDao

private fun Scope.provideCapturePostDao(params: ParametersHolder): CapturePostDao = get<AppDatabase>().capturePostDao

private fun Scope.provideCapturePostParseDao(params: ParametersHolder): CapturePostParseDao = get<AppDatabase>().capturePostParseDao

private fun Scope.provideCaptureExtractionDao(params: ParametersHolder): CaptureExtractionDao = get<AppDatabase>().captureExtractionDao

private fun Scope.provideCaptureExtractionStateDao(params: ParametersHolder): CaptureExtractionStateDao = get<AppDatabase>().captureExtractionStateDao

private fun Scope.provideCaptureMatchHintDao(params: ParametersHolder): CaptureMatchHintDao = get<AppDatabase>().captureMatchHintDao

private fun Scope.providePendingTrackMatchDao(params: ParametersHolder): PendingTrackMatchDao = get<AppDatabase>().pendingTrackMatchDao

private fun Scope.provideLiveSyncJournalDao(params: ParametersHolder): LiveSyncJournalDao = get<AppDatabase>().liveSyncJournalDao

/**
 * getOrNull yields null when no CaptureSearchRunner is bound, so callers receive a null flow
 * instead of a resolution error.
 */
private fun Scope.provideCaptureStateFlow(): StateFlow<RememberState>? = getOrNull<CaptureSearchRunner>()?.state

/**
 * liveSearchState takes a lambda rather than a resolved flow, so CaptureSearchRunner is looked up
 * each time CaptureStore invokes it. CaptureStore can therefore be created before, or without, a
 * runner binding.
 */
private fun Scope.provideCaptureRepository(params: ParametersHolder): CapturePostStore = CaptureStore(
    postDao = get<CapturePostDao>(),
    postParseDao = get<CapturePostParseDao>(),
    extractionDao = get<CaptureExtractionDao>(),
    extractionStateDao = get<CaptureExtractionStateDao>(),
    matchHintDao = get<CaptureMatchHintDao>(),
    liveSearchState = { provideCaptureStateFlow() },
)

/**
 * platformKey is taken from PlatformInfoProvider at resolution time rather than from the scope, so
 * it cannot be replaced by a different binding.
 */
private fun Scope.provideCollectionSyncSettings(params: ParametersHolder): CollectionSyncSettings =
    CollectionSyncSettings(
        platformKey = PlatformInfoProvider.createPlatformInfo().platformKey,
    )

/**
 * SyncSessionController is implemented by MutationCaptureGate. It combines stored preferences,
 * auth state, entitlements and the platform-keyed settings built by provideCollectionSyncSettings.
 */
private fun Scope.provideSyncSessionController(params: ParametersHolder): SyncSessionController =
    MutationCaptureGate(
        prefs = get<PreferencesRepository>(),
        auth = get<AuthStateService>(),
        entitlementManager = get<EntitlementManager>(),
        settings = get<CollectionSyncSettings>(),
    )

/**
 * This gate reads PreferencesDao, while the session gate and the sync cursor read
 * PreferencesRepository. Swapping one for the other changes which preference store the rebaseline
 * state lives in.
 */
private fun Scope.provideCollectionSyncRebaselineGate(params: ParametersHolder): CollectionSyncRebaselineGate =
    CollectionSyncRebaselineGate(
        prefs = get<PreferencesDao>(),
        rebaselineLocalEdits = get<RebaselineLocalEdits>(),
    )

/**
 * transactionRunner is the AppDatabase binding, the same one that supplies outboxDao, syncMetaDao
 * and deadLetterDao. Transactions opened through it therefore span those DAOs' writes. Resolving
 * this recorder pulls in the database, the session gate and the rebaseline gate.
 */
private fun Scope.provideSyncOutboxProcessor(params: ParametersHolder): CollectionMutationRecorder =
    CollectionMutationRecorder(
        outboxDao = get<OutboxDao>(),
        syncMetaDao = get<SyncMetaDao>(),
        syncSettings = get<CollectionSyncOptions>(),
        syncSessionController = get<SyncSessionController>(),
        transactionRunner = get<AppDatabase>(),
        rebaselineGuard = get<CollectionSyncRebaselineGate>(),
        deadLetterDao = get<SyncDeadLetterDao>(),
    )
