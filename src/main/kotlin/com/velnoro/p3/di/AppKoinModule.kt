/*
 * Registers the app's sync, artwork, live-sync, review and enrichment objects as Koin singletons.
 * Each one is built the first time it is requested, except PreferenceSyncLauncher, which is built
 * when Koin starts. Definitions resolve their collaborators by type through get(), or through the
 * "AppScope" and "CaptureDispatcher" qualifiers. They fetch DAOs through helper functions and use
 * getOrNull where a collaborator may be absent. The TagSnapshotRepository definition is the most
 * involved: it builds a CombinedListSyncer, one CombinedList per bound SyncBackend, and a
 * SourceCache of OpenSubsonic lists, linked through late-initialized locals that the syncer's
 * lambda reads only when invoked. The private functions below the module assemble those
 * CombinedList instances.
 */
package com.velnoro.p3.di

import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.getOutboxDao
import com.velnoro.p3.data.room.getSyncInboxDao
import com.velnoro.p3.data.room.getSyncSessionDao
import com.velnoro.data.sync.PreferenceSyncLauncher
import com.velnoro.data.sync.SqlSyncSessionTracker
import com.velnoro.data.sync.SyncDigestRepository
import com.velnoro.data.sync.SyncStoreCleaner
import com.velnoro.p3.domain.artwork.ArtworkBackup
import com.velnoro.p3.domain.artwork.MirrorBackfill
import com.velnoro.p3.domain.artwork.UrlResolver
import com.velnoro.playlistsync.domain.combine.PendingMatchMaterializer
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.domain.undo.UndoHistory
import com.velnoro.domain.sharedplaylist.SharedPlaylistCoordinator
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.LibraryWriteGate
import com.velnoro.app.domain.sync.OAuthGrantChecker
import com.velnoro.app.domain.sync.PendingCountStore
import com.velnoro.app.domain.sync.PlaylistSyncer
import com.velnoro.app.domain.sync.ReconnectCoordinator
import com.velnoro.app.domain.sync.SourceCache
import com.velnoro.app.domain.sync.SourceDataPurger
import com.velnoro.app.domain.sync.SourceKeyStore
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncStatsLogger
import com.velnoro.app.domain.sync.SyncStore
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TrackSyncProcessor
import com.velnoro.domain.sync.collection.CollectionDigestReconciler
import com.velnoro.domain.sync.collection.CollectionDigestSync
import com.velnoro.domain.sync.collection.CollectionInboundApplyEngine
import com.velnoro.domain.sync.collection.CollectionInboundRepairPlanner
import com.velnoro.domain.sync.collection.CollectionState
import com.velnoro.domain.sync.collection.CollectionSyncAccountSwitchGate
import com.velnoro.domain.sync.collection.CollectionSyncCursor
import com.velnoro.domain.sync.collection.CollectionSyncDebugger
import com.velnoro.domain.sync.collection.CollectionSyncDriver
import com.velnoro.domain.sync.collection.CollectionSyncHealthMonitor
import com.velnoro.domain.sync.collection.CollectionSyncOrchestrator
import com.velnoro.domain.sync.collection.CollectionSyncOrchestratorConfig
import com.velnoro.domain.sync.collection.CollectionUpdateFeed
import com.velnoro.domain.sync.collection.CollectionVisibilityBackfill
import com.velnoro.domain.sync.collection.CompositeRemoteChangeSignal
import com.velnoro.domain.sync.collection.PollingRemoteChangeSignal
import com.velnoro.domain.sync.collection.ReachabilityProbe
import com.velnoro.domain.sync.collection.RecordApplier
import com.velnoro.domain.sync.collection.RecordMerger
import com.velnoro.domain.sync.collection.SavedFilterReconciler
import com.velnoro.domain.sync.collection.WebSocketRemoteChangeSignal
import com.velnoro.p3.domain.sync.combined.CombinedListRepairStore
import com.velnoro.p3.domain.sync.combined.CombinedListRepairer
import com.velnoro.p3.domain.sync.combined.CombinedListSyncer
import com.velnoro.p3.domain.sync.combined.MemberMerger
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.p3.domain.sync.enrichment.BpmKeyEnricher
import com.velnoro.p3.domain.sync.enrichment.CoverArtEnricher
import com.velnoro.p3.domain.sync.enrichment.TrackMetadataEnricher
import com.velnoro.domain.sync.live.FileLiveSyncController
import com.velnoro.domain.sync.live.LiveSyncEngine
import com.velnoro.domain.sync.live.LiveSyncJournal
import com.velnoro.domain.sync.live.LiveSyncReverter
import com.velnoro.domain.sync.live.LiveSyncState3
import com.velnoro.domain.sync.live.createChangeFeed
import com.velnoro.p3.domain.sync.merge.PlaylistMerger
import com.velnoro.domain.sync.review.IgnoredSyncChangeStore
import com.velnoro.domain.sync.review.LocalChangeReverter
import com.velnoro.domain.sync.review.ReviewedChangesCache
import com.velnoro.domain.sync.review.SyncReviewCoordinator
import com.velnoro.p3.platform.artwork.upload.ArtworkUploadClient
import com.velnoro.p3.platform.artwork.ArtworkUploader
import com.velnoro.p3.platform.filesync.FolderSync
import com.velnoro.p3.platform.filesync.TrackSourceLoader
import com.velnoro.music.platform.opensubsonic.FunkwhaleApi
import com.velnoro.music.platform.opensubsonic.FunkwhaleOAuth
import com.velnoro.music.platform.opensubsonic.OpenSubsonicAccountStore
import com.velnoro.music.platform.opensubsonic.OpenSubsonicSourceAdapter
import com.velnoro.sync.platform.spotify.ArtworkResolver
import com.velnoro.sync.platform.spotify.SpotifyArtworkResolver
import com.velnoro.importer.platform.spotifycsv.SpotifyCsvImporter
import com.velnoro.p3.platform.subsonic.SubsonicClient
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope

import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Holds the module and the private builders that only the TagSnapshotRepository definition calls.
 */
object AppKoinModule {
    /** All app-wide single Koin definitions. */
    public val module: Module = module {
        single { FeedbackStore(analytics = get()) }

        single { UndoHistory() }

        // Built with its default constructor values and handed to the orchestrator through config
        // = get().
        single {
            CollectionSyncOrchestratorConfig()
        }

        single {
            PollingRemoteChangeSignal(
                statusClient = get(),
                preferences = get(),
                scope = get(named("AppScope")),
                log = get(),
            )
        }

        // The explicit type argument makes Koin look up the UserSessionAuthTokenProvider binding
        // itself, instead of inferring the lookup type from the tokenSource parameter.
        single {
            WebSocketRemoteChangeSignal(
                httpClient = get(),
                serverConfig = get(),
                tokenSource = get<UserSessionAuthTokenProvider>(),
                scope = get(named("AppScope")),
                errorHandler = get(),
            )
        }

        // Combines the polling and the WebSocket signals into one update feed.
        single<CollectionUpdateFeed> {
            // Registered only under CollectionUpdateFeed, so a lookup by the
            // CompositeRemoteChangeSignal type itself finds no definition.
            CompositeRemoteChangeSignal(
                signal = get(),
                webSocketSignal = get(),
                connection = get(),
            )
        }

        // One RecordMerger instance is registered under both RecordMerger and RecordApplier, so
        // the two lookups share the same object and its state. Every constructor parameter is
        // resolved with get().
        singleOf(::RecordMerger) bind RecordApplier::class

        singleOf(::CollectionSyncCursor)

        // The inbox DAO is not a binding of its own: this definition and the others that need it
        // each call getSyncInboxDao on a resolved object. The outbox and session DAOs follow the
        // same pattern.
        single {
            CollectionSyncHealthMonitor(
                getSyncInboxDao(get()),
                get(),
                deadLetterDao = get(),
            )
        }

        // The lambda captures this definition's scope, and because CollectionState is a single,
        // every call reaches the same instance once it has been created.
        single {
            // onEntityApplied looks up CollectionState on each call, not at construction. This engine can
            // therefore be built without creating CollectionState first.
            CollectionInboundApplyEngine(
                inboxDao = getSyncInboxDao(get()),
                metaDao = get(),
                writeGate = get(),
                cursor = get(),
                reporter = get(),
                logger = get(),
                database = get<AppDatabase>(),
                onEntityApplied = { state, kind ->
                    get<CollectionState>().recordApplied(state, kind)
                },
            )
        }

        singleOf(::CollectionSyncDebugger)

        // Registered only under the ReachabilityProbe interface, so lookups by the
        // TrackPresenceCheck type find nothing.
        single<ReachabilityProbe> {
            TrackPresenceCheck(get())
        }

        single {
            CollectionState(
                preferences = get(),
                probe = get(),
            )
        }

        single {
            CollectionInboundRepairPlanner(
                platformCollection = get(),
                dataSync = get(),
                syncMetaDao = get(),
                syncInboxDao = getSyncInboxDao(get()),
                recordRepairer = get(),
                logger = get(),
            )
        }

        single {
            SavedFilterReconciler(
                collectionApi = get(),
                syncMetaDao = get(),
                outboxDao = getOutboxDao(get()),
                syncKeyStore = get(),
                syncTransactor = get(),
                entityRepository = get(),
                preferences = get(),
                logger = get(),
                deadLetterDao = get(),
            )
        }

        single {
            CollectionVisibilityBackfill(
                syncClient = get(),
                visibilityWriter = get(),
                sourceInstanceDao = get(),
                sourceTrackDao = get(),
                syncRunner = get(),
                preferences = get(),
                logger = get(),
                statusReporter = get(),
                database = get<AppDatabase>(),
            )
        }

        // All three DAOs are resolved once, when the repository is first built.
        single {
            SyncDigestRepository(
                digestDao = get(),
                metaDao = get(),
                inboxDao = getSyncInboxDao(get()),
            )
        }

        single {
            CollectionDigestReconciler(
                collectionApi = get(),
                collectionRemote = get(),
                syncMetaDao = get(),
                outboxDao = getOutboxDao(get()),
                fetcher = get(),
                entityStore = get(),
                runner = get(),
                preferenceSync = get(),
                logger = get(),
            )
        }

        // Takes the saved-filter reconciler alongside the digest reconciler, so both run under
        // this one sync object.
        single {
            CollectionDigestSync(
                reconciler = get(),
                backupSync = get(),
                syncMeta = get(),
                prefs = get(),
                logger = get(),
                savedFilterReconciler = get(),
                rebaselineGate = get(),
                collectionSyncer = get(),
                syncedSources = get(),
            )
        }

        // artworkBackup and mirrorBackfill use getOrNull, so the orchestrator is still built, with
        // null in those slots, when either definition is missing from the loaded modules; both are
        // defined further down in this module. The dispatcher is chosen by the CaptureDispatcher
        // qualifier, not by type alone.
        single {
            CollectionSyncOrchestrator(
                client = get(),
                outboxDao = getOutboxDao(get()),
                recorder = get(),
                backupSync = get(),
                sizeEstimator = get(),
                planner = get(),
                syncer = get(),
                cursor = get(),
                health = get(),
                prefs = get(),
                authState = get(),
                entitlement = get(),
                syncLabel = get(),
                logger = get(),
                pushDebugger = get(),
                dispatcher = get(named("CaptureDispatcher")),
                inboundRepairPlanner = get(),
                savedFilterReconciler = get(),
                visibilityBackfill = get(),
                config = get(),
                syncMetaDao = get(),
                collectionState = get(),
                rebaselineGate = get(),
                deadLetterDao = get(),
                reachability = get(),
                accountSwitchGate = get(),
                libraryWriteGate = get(),
                collectionDigestSync = get(),
                artworkBackup = getOrNull(),
                mirrorBackfill = getOrNull(),
                inboundApplyEngine = get(),
            )
        }

        // The explicit type argument pins the registration to SyncStoreCleaner itself.
        single<SyncStoreCleaner> { SyncStoreCleaner(get()) }

        // When the environment is ready the HTTP upload client is used;
        // otherwise the unavailable fallback.
        single<ArtworkUploader> {
            // The branch is taken once, because the result is a single. If the environment is
            // missing, or present but not ready when the uploader is first requested, Unavailable
            // stays for the rest of the container's life. Only a ready environment yields
            // ArtworkUploadClient, and that same environment object is passed as tangleConfig.
            val env = getOrNull<EnvironmentManager>()
            if (env != null && env.isReady) {
                ArtworkUploadClient(
                    httpClient = get(),
                    tangleConfig = env,
                    tangleAuth = get<UserSessionAuthTokenProvider>(),
                    logger = get(),
                )
            } else {
                ArtworkUploader.Unavailable
            }
        }
        // environmentManager may be null here, since getOrNull is used; how UrlResolver.create
        // handles that is its own concern.
        single { UrlResolver.create(preferencesRepository = get(), environmentManager = getOrNull()) }
        // Registered as a plain single and also pulled by the orchestrator through getOrNull.
        single {
            MirrorBackfill(
                syncClient = get(),
                imageDao = get(),
                preferences = get(),
                urlResolver = get(),
                logger = get(),
            )
        }
        single {
            ArtworkBackup(
                imageDao = get(),
                preferences = get(),
                pathResolver = get(),
                logger = get(),
                artworkStore = get(),
            )
        }

        single {
            SourceConnectionGuard(
                preferences = get(),
                sourceTrackDao = get(),
                tagDao = get(),
                trackFetcher = get(),
                sourceRepository = get(),
                logger = get(),
                snapshotRecorder = get(),
            )
        }

        // Built from the cleaner, cursor and rebaseline gate that the orchestrator also resolves,
        // so an account switch works on the same shared instances.
        single {
            CollectionSyncAccountSwitchGate(
                preferences = get(),
                authState = get(),
                syncStoreCleaner = get(),
                rebaselineGate = get(),
                cursor = get(),
                logger = get(),
            )
        }

        // syncListener is pinned to BackgroundSyncService with an explicit type argument, so the
        // driver reports to the same service single defined at the end of this module. The
        // driver's work runs on the shared AppScope.
        single {
            CollectionSyncDriver(
                // The capture steps below are optional and resolve to null
                // where they are not bound.
                orchestrator = get(),
                authState = get(),
                entitlement = get(),
                prefs = get(),
                outboxDao = get(),
                remoteChangeSignal = get(),
                lifecycleTracker = get(),
                appScope = get(named("AppScope")),
                debugger = get(),
                syncListener = get<BackgroundSyncService>(),
                collectionSelector = get(),
                logger = get(),
                postReconciler = get(),
                // The capture steps below are optional and resolve to null
                // where they are not bound.
                captureSubmitter = getOrNull(),
                permalinkHealer = getOrNull(),
                capturePostSync = getOrNull(),
                remoteSource = getOrNull(),
            )
        }

        // No dependencies, so the stats logger can be created at any point in the graph.
        single { SyncStatsLogger() }
        single { TrackSyncProcessor(get()) }
        single { TagSnapshotBuilder(get()) }

        // When no TrackSourceLoader is bound, getOrNull yields null and
        // TrackSourceLoader.defaultInstance() is used instead.
        single {
            FolderSync(
                repository = get(),
                sourceLookup = getOrNull<TrackSourceLoader>() ?: TrackSourceLoader.defaultInstance(),
            )
        }

        single { SpotifyCsvImporter(repository = get()) }

        // The single SyncStore of the container. The TagSnapshotRepository definition fetches it
        // with get<SyncStore>() and passes it into every CombinedList.
        single<SyncStore> { SqlSyncSessionTracker(getSyncSessionDao(get())) }

        singleOf(::PlaylistMerger)

        singleOf(::IgnoredSyncChangeStore)

        // SharedPlaylistCoordinator is looked up once, when the reverter is built. If it is
        // absent, shouldDiscard returns false for every tag. Otherwise it returns true only when
        // findBoundState(tag) gives a non-null state, so a tag bound to a shared playlist is
        // discarded.
        single {
            val sharedPlaylists = getOrNull<SharedPlaylistCoordinator>()
            LocalChangeReverter(
                tagRepository = get(),
                snapshotSource = get(),
                playlistSnapshotSource = get(),
                shouldDiscard = { tag -> sharedPlaylists?.findBoundState(tag) != null },
            )
        }
        // Uses Clock.System directly instead of resolving a clock from Koin, as the journal and
        // engine definitions do.
        single { ReviewedChangesCache(Clock.System) }
        // syncState is pinned to BackgroundSyncService, the same instance the driver and live-sync
        // objects receive.
        single {
            SyncReviewCoordinator(
                changeApplier = get(),
                ignoreStore = get(),
                syncState = get<BackgroundSyncService>(),
                pendingStore = get(),
                changeFeed = get(),
            )
        }

        // App-wide library-write gate.
        single<LibraryWriteGate> { LibraryWriteGate() }

        // singleOf resolves each TrackMetadataEnricher constructor parameter by its declared type;
        // BackgroundSyncService receives this enricher through metadataEnricher.
        singleOf(::TrackMetadataEnricher)

        singleOf(::BpmKeyEnricher)

        // Registered only under the ArtworkResolver interface, so nothing can fetch it as
        // SpotifyArtworkResolver.
        single<ArtworkResolver> {
            SpotifyArtworkResolver(httpClient = get())
        }

        singleOf(::CoverArtEnricher)

        singleOf(::SourceKeyStore)

        single {
            MemberMerger(
                trackRepository = get(),
                tagSnapshotStore = get(),
                tagSnapshotBuilder = get(),
                sourceKeyStore = get(),
            )
        }

        // repairers receives every bound SyncBackend.
        single {
            // getAll returns an empty list when nothing of that type is bound, so the repairer is
            // still constructed with no repairers.
            CombinedListRepairer(
                trackRepository = get(),
                tagSnapshots = get(),
                baseSnapshots = get(),
                keptLookup = get(),
                repairers = getAll(),
                changeReviewer = get(),
                logger = get(),
            )
        }

        // The store's work runs on the shared AppScope, with failures routed to errorLogger.
        single {
            CombinedListRepairStore(
                restorer = get(),
                scope = get(named("AppScope")),
                errorLogger = get(),
            )
        }

        // The list syncer reads the combined lists and the source cache, which are
        // themselves built from it, so both are late-initialized.
        single {
            // With no SyncBackend bound, combinedLists ends up empty, and the syncer then sees
            // only the lists held by sourceCache.
            val backends = getAll<SyncBackend>()
            val syncStore = get<SyncStore>()
            val materializer = get<PendingMatchMaterializer>()
            // Both locals are assigned further down. The syncer's foreignMembersByListName lambda
            // reads them, so it must not run before sourceCache is assigned: not inside the
            // CombinedListSyncer constructor, and not while the backend lists are being created.
            // Reading either one earlier throws UninitializedPropertyAccessException.
            lateinit var combinedLists: List<CombinedList>
            lateinit var sourceCache: SourceCache
            // The syncer, the combined lists and the source cache are created here and are not
            // registered on their own. They are reachable only through the TagSnapshotRepository this
            // definition returns.
            val listSyncer = CombinedListSyncer(
                foreignMembersByListName = {
                    mergeSourceLists(
                        combinedLists = combinedLists,
                        sourceCache = sourceCache,
                    )
                },
                trackRepository = get(),
                tagSnapshotStore = get(),
                tagSnapshotBuilder = get(),
                memberMerger = get(),
                clock = Clock.System,
                logger = get(),
                repository = get(),
                sourceInfoRepository = get(),
            )
            // Each backend is wrapped by materializer.decorate inside combinedList. The same
            // function is handed to sourceCache, so OpenSubsonic lists share this listSyncer and
            // syncStore with the backend lists.
            val createList: (SyncBackend) -> CombinedList = { backend ->
                combinedList(
                    scope = this,
                    materializer = materializer,
                    syncStore = syncStore,
                    listSyncer = listSyncer,
                    backend = backend,
                )
            }
            // Must be assigned before sourceCache so that both locals are set by the time this
            // definition returns.
            combinedLists = backends.map(createList)
            // Resolved once and captured by the create lambda, so every OpenSubsonic list the
            // cache builds later uses these same client instances.
            val accountStore = get<OpenSubsonicAccountStore>()
            val subsonicClient = get<SubsonicClient>()
            val funkwhaleApi = get<FunkwhaleApi>()
            val funkwhaleOAuth = get<FunkwhaleOAuth>()
            // create receives a Source, and openSubsonicCombinedList casts it to
            // Source.OpenSubsonic, so a Source of any other subtype passed here throws
            // ClassCastException.
            sourceCache = SourceCache(
                sourceTypes = setOf(SourceType.OpenSubsonic),
                create = { source ->
                    openSubsonicCombinedList(
                        function = createList,
                        accountStore = accountStore,
                        subsonicClient = subsonicClient,
                        funkwhaleApi = funkwhaleApi,
                        funkwhaleOAuth = funkwhaleOAuth,
                        scope = this,
                        it = source,
                    )
                },
            )
            // processors holds only the backend lists, while the syncer sees those lists plus the
            // cache's values. For example, with two bound backends and one cached OpenSubsonic
            // list, processors has 2 entries and foreignMembersByListName returns 3.
            TagSnapshotRepository(
                repository = get(),
                processors = combinedLists,
                clock = Clock.System,
                syncer = listSyncer,
                sourceCache = sourceCache,
            )
        }

        // The journal, file controller and CombinedList definitions read this state, so it is
        // created before any of them.
        single {
            LiveSyncState3(
                features = get(),
                rekordbox = get(),
                preferences = get(),
                scope = get(named("AppScope")),
            )
        }

        // enabled is read from LiveSyncState3 once, when the journal is created.
        single {
            LiveSyncJournal(
                dao = get(),
                snapshotStore = get(),
                json = get(),
                clock = get(),
                enabled = get<LiveSyncState3>().available,
                logger = get(),
            )
        }

        // The PlaylistSyncer is built inline and is not registered, so this reverter holds the
        // only instance.
        single {
            LiveSyncReverter(
                journal = get(),
                syncService = get<BackgroundSyncService>(),
                tags = get(),
                listener = get(),
                logger = get(),
                tagSyncer = PlaylistSyncer(
                    playlistService = get(),
                    snapshotClient = get(),
                    logger = get(),
                ),
                tangle = get(),
            )
        }

        // filesAvailable is read once, when the controller is built, and the change feed it
        // produces belongs only to this controller.
        single {
            FileLiveSyncController(
                watcher = get(),
                syncService = get<BackgroundSyncService>(),
                store = createChangeFeed(
                    get<LiveSyncState3>().filesAvailable,
                ),
                logger = get(),
                scope = get(named("AppScope")),
                repository = get(),
            )
        }

        // Shares the write gate and CollectionState singles with the collection-sync side, so live
        // sync and collection sync see the same gate and state.
        single {
            LiveSyncEngine(
                syncSettings = get(),
                backgroundSync = get<BackgroundSyncService>(),
                sourceSyncer = get(),
                tags = get(),
                snapshotStore = get(),
                writeGate = get(),
                collectionState = get(),
                foregroundState = get(),
                preferences = get(),
                clock = get(),
                logger = get(),
                scope = get(named("AppScope")),
                sourceInfos = get(),
            )
        }

        single<SourceDataPurger> {
            SourceDataPurger(
                trackRepository = get(),
                snapshots = get(),
            )
        }

        // createdAtStart builds this launcher when Koin starts, so the repository, every client it
        // takes and the AppScope binding must already be resolvable at that moment, or startup
        // fails.
        single(createdAtStart = true) {
            PreferenceSyncLauncher(
                repository = get(),
                spotifyApi = get(),
                tidalClient = get(),
                appleMusicClient = get(),
                soundCloudClient = get(),
                youtubeApi = get(),
                discogsClient = get(),
                scope = get(named("AppScope")),
            )
        }

        single {
            OAuthGrantChecker(
                spotifyApi = get(),
                tidalApi = get(),
                youTubeApi = get(),
                soundCloudApi = get(),
                discogsAuth = get(),
                discogsApi = get(),
            )
        }

        // Receives its grant probe through grantProbe = get(); BackgroundSyncService then takes
        // this coordinator as reconnectCoordinator.
        single {
            ReconnectCoordinator(
                grantProbe = get(),
                repository = get(),
            )
        }

        // The store parameter is resolved by its declared type when the count store is first
        // requested.
        single { PendingCountStore(store = get()) }

        // trackAnalysis may be null. appScope uses an unqualified CoroutineScope binding when one
        // exists and otherwise falls back to the AppScope-qualified one, while coroutineRunner
        // always takes AppScope. So with no unqualified scope bound, both receive the same object.
        single {
            BackgroundSyncService(
                sourceSyncer = get(),
                syncStatsLogger = get(),
                repository = get(),
                settings = get(),
                clock = get(),
                syncStore = get(),
                trackAnalysis = getOrNull(),
                reconnectCoordinator = get(),
                syncedSourcesStore = get(),
                folderSync = get(),
                trackRepository = get(),
                metadataEnricher = get(),
                bpmKeyEnricher = get(),
                coverArtEnricher = get(),
                appScope = getOrNull<CoroutineScope>()
                    ?: get(named("AppScope")),
                coroutineRunner = get(named("AppScope")),
            )
        }
    }

    /**
     * Backend lists come first and cache values follow. The function runs again on each invocation
     * of the syncer's lambda, not once at wiring time.
     */
    private fun mergeSourceLists(
        combinedLists: List<CombinedList>,
        sourceCache: SourceCache,
    ): List<CombinedList> = combinedLists + sourceCache.getValues()

    /**
     * The four parameters come from the enclosing definition and must be shared across all lists;
     * everything else is fetched from scope, which for a single gives each list the same
     * instances.
     */
    private fun combinedList(
        scope: Scope,
        materializer: PendingMatchMaterializer,
        syncStore: SyncStore,
        listSyncer: CombinedListSyncer,
        backend: SyncBackend,
    ): CombinedList = CombinedList(
        tagSnapshotStore = scope.get(),
        tagSnapshotBuilder = scope.get(),
        backend = materializer.decorate(backend),
        trackProcessor = scope.get(),
        trackRepository = scope.get(),
        syncStore = syncStore,
        topics = scope.get(),
        playlistMerger = scope.get(),
        preferences = scope.get(),
        liveSyncState = scope.get(),
        liveSyncJournal = scope.get(),
        ignoredChangeStore = scope.get(),
        reviewedChangesCache = scope.get(),
        listSyncer = listSyncer,
    )

    /**
     * Casts the source, wraps it in an OpenSubsonicSourceAdapter, and passes it through function.
     * The result therefore follows the same decorate-and-build path as a bound backend. The logger
     * is the one piece resolved from scope at call time.
     */
    private fun openSubsonicCombinedList(
        function: (SyncBackend) -> CombinedList,
        accountStore: OpenSubsonicAccountStore,
        subsonicClient: SubsonicClient,
        funkwhaleApi: FunkwhaleApi,
        funkwhaleOAuth: FunkwhaleOAuth,
        scope: Scope,
        it: Source,
    ): CombinedList = function(
        OpenSubsonicSourceAdapter(
            source = it as Source.OpenSubsonic,
            accountStore = accountStore,
            subsonicClient = subsonicClient,
            funkwhaleApi = funkwhaleApi,
            funkwhaleOAuth = funkwhaleOAuth,
            logger = scope.get(),
        ),
    )
}
