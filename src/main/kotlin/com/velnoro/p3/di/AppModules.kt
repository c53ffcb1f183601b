/*
 * Registers one Koin module whose singletons wire the track-search, pending-match combine,
 * permalink and capture services. Each `single` delegates to a private factory that takes the Koin
 * `Scope` and pulls every constructor argument with `scope.get`. Koin builds a single only on its
 * first request, so declaration order here does not fix construction order. Asking for one service
 * first builds whatever it depends on, for example `PermalinkResolver` and `HttpPermalinkSource`
 * for the capture parser. Many services share the same `Logger2`, `HttpClient` and the
 * `CoroutineScope` qualified as `named("AppScope")`.
 */
package com.velnoro.p3.di

import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.PendingTrackMatchDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.app.domain.capture.CaptureParser
import com.velnoro.app.domain.capture.CapturePostStore
import com.velnoro.app.domain.capture.CapturePostSync
import com.velnoro.app.domain.capture.CaptureRepository
import com.velnoro.app.domain.capture.CaptureSearchRunner
import com.velnoro.app.domain.capture.InstagramAssistFetcher
import com.velnoro.app.domain.capture.PermalinkHealer
import com.velnoro.app.domain.capture.SearchNeedCoordinator
import com.velnoro.app.domain.capture.TitleLookup
import com.velnoro.playlistsync.domain.combine.PendingMatchMaterializer
import com.velnoro.playlistsync.domain.combine.PendingMatchRepository
import com.velnoro.playlistsync.domain.combine.TrackMatchCombiner
import com.velnoro.playlistsync.domain.combine.TrackSourceMatcher
import com.velnoro.djlibrary.domain.core.DataTopic
import com.velnoro.djlibrary.domain.core.PlanResult
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.domain.sync.SourceKeyStore
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.AppleMusicPlatform
import com.velnoro.music.platform.BandcampSource
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.capture.ContentCapture
import com.velnoro.p3.platform.connectivity.ConnectivityState
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.p3.platform.matchcache.MatchAttemptSubmitter
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.music.platform.opensubsonic.OpenSubsonicSearch
import com.velnoro.platform.search.PlatformTrackFinder
import com.velnoro.platform.search.SearchSessionFactory
import com.velnoro.platform.search.permalink.CopyIdResolver
import com.velnoro.platform.search.permalink.HttpPermalinkSource
import com.velnoro.platform.search.permalink.PermalinkHttpClient
import com.velnoro.platform.search.permalink.PermalinkResolver
import com.velnoro.p3.platform.search.permalink.MusicPermalinkResolver
import com.velnoro.p3.platform.soundcloud.SoundcloudSource
import com.velnoro.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.p3.platform.trackmatchmiss.TrackMatchMissApi
import com.velnoro.p3.platform.youtube.api.YouTubeApi

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

object AppModules {

    /**
     * Each single is bound to its factory's declared return type, not to the runtime class. So
     * `HttpPermalinkSource` resolves to the `PermalinkHttpClient` instance, but a request for
     * `PermalinkHttpClient` by its concrete type matches no definition here.
     */
    val module: Module = module {
        single { createSearchService(this) }
        single { createMatchResolver(this) }
        single { createTangleSource(this) }
        single { createTrackCombiner(this) }
        single { createCombineCoordinator(this) }
        single { createCombineSyncer(this) }
        single { createPermalinkClient(this) }
        single { createPermalinkResolver(this) }
        single { createPermalinkSearcher(this) }
        single { createPermalinkFinder(this) }
        single { createCaptureClient(this) }
        single { createCaptureResolver(this) }
        single { createCapturePostRepository(this) }
        single { createCaptureSyncer(this) }
        single { createSearchAggregator(this) }
        single { createCaptureCoordinator(this) }
        single { createCaptureWorker(this) }
    }

    private fun createSearchService(scope: Scope): PlatformTrackFinder {
        // The provider list is built in the order shown and passed as `sources`. Unlike the
        // seven-entry list in `createSearchAggregator`, it has no `OpenSubsonicSearch`.
        val platforms = listOf<SearchProvider>(
            scope.get<BandcampSource>(),
            scope.get<AppleMusicPlatform>(),
            scope.get<YouTubeApi>(),
            scope.get<SpotifyApi>(),
            scope.get<SoundcloudSource>(),
            scope.get<TidalApi>(),
        )
        return PlatformTrackFinder(
            sources = platforms,
            matchCache = scope.get<MatchSubmitter>(),
            matchCacheWriter = scope.get<MatchAttemptSubmitter>(),
            permalinkResolver = scope.get<PermalinkResolver>(),
            logger = scope.get<Logger2>(),
        )
    }

    /**
     * Both DAOs come from the same scope; `scope.get` throws if no definition for the requested
     * type is registered.
     */
    private fun createMatchResolver(scope: Scope): PendingMatchRepository =
        PendingMatchRepository(
            pendingDao = scope.get<PendingTrackMatchDao>(),
            linkGroupDao = scope.get<LinkGroupDao>(),
        )

    private fun createTangleSource(scope: Scope): TrackMatchMissApi =
        TrackMatchMissApi(
            client = scope.get<HttpClient>(),
            tangleConfig = scope.get<EnvironmentManager>(),
            tangleService = scope.get<UserSessionAuthTokenProvider>(),
            logger = scope.get<Logger2>(),
        )

    private fun createTrackCombiner(scope: Scope): TrackSourceMatcher =
        TrackSourceMatcher(
            trackDao = scope.get<TrackDao>(),
            repository = scope.get<TrackRepository>(),
        )

    /**
     * Resolving this builds the `PlatformTrackFinder`, `TrackSourceMatcher` and
     * `PendingMatchRepository` singles if they do not exist yet.
     */
    private fun createCombineCoordinator(scope: Scope): TrackMatchCombiner =
        TrackMatchCombiner(
            trackRepository = scope.get<TrackRepository>(),
            trackFinder = scope.get<PlatformTrackFinder>(),
            trackSourceMatcher = scope.get<TrackSourceMatcher>(),
            pendingMatchReader = scope.get<PendingMatchRepository>(),
            syncScope = scope.get<CoroutineScope>(named("AppScope")),
            observerTriggers = scope.get<TopicObserver>().observe(
                setOf(
                    DataTopic.Tracks,
                    DataTopic.ListMembership,
                ),
            ),
            log = scope.get<Logger2>(),
            periodicFallbackMs = 30_000L,
            sourceRepository = scope.get(),
        )

    /**
     * Because `TrackMatchCombiner` is a single, this materializer receives the same combiner
     * instance that every other consumer of that type gets.
     */
    private fun createCombineSyncer(scope: Scope): PendingMatchMaterializer =
        PendingMatchMaterializer(
            trackMatchCombiner = scope.get<TrackMatchCombiner>(),
            trackRepository = scope.get<TrackRepository>(),
            matchAttemptSubmitter = scope.get<MatchAttemptSubmitter>(),
            log = scope.get<Logger2>(),
        )

    private fun createPermalinkClient(scope: Scope): HttpPermalinkSource =
        PermalinkHttpClient(
            client = scope.get<HttpClient>(),
            logger = scope.get<Logger2>(),
        )

    /**
     * `CopyIdResolver` shares the one `HttpPermalinkSource` instance with `MusicPermalinkResolver`
     * and `CaptureParser`.
     */
    private fun createPermalinkResolver(scope: Scope): CopyIdResolver =
        CopyIdResolver(client = scope.get<HttpPermalinkSource>())

    private fun createPermalinkSearcher(scope: Scope): MusicPermalinkResolver =
        MusicPermalinkResolver(
            httpSource = scope.get<HttpPermalinkSource>(),
            logger = scope.get<Logger2>(),
        )

    /**
     * PermalinkResolver depends on MusicPermalinkResolver, which depends on HttpPermalinkSource, so the
     * first PermalinkResolver request builds the whole chain.
     */
    private fun createPermalinkFinder(scope: Scope): PermalinkResolver =
        PermalinkResolver(
            resolver = scope.get<MusicPermalinkResolver>(),
            logger = scope.get<Logger2>(),
        )

    private fun createCaptureClient(scope: Scope): InstagramAssistFetcher =
        InstagramAssistFetcher(
            httpClient = scope.get<HttpClient>(),
            log = scope.get<Logger2>(),
        )

    /**
     * Building the parser forces the whole permalink chain plus `InstagramAssistFetcher` into
     * existence. Its lookup and search arguments are the shared `PermalinkResolver` and
     * `HttpPermalinkSource` singles.
     */
    private fun createCaptureResolver(scope: Scope): CaptureParser =
        CaptureParser(
            permalinkLookup = scope.get<PermalinkResolver>(),
            permalinkSearch = scope.get<HttpPermalinkSource>(),
            fallbackResolver = scope.get<InstagramAssistFetcher>(),
        )

    /**
     * This is the single that `CaptureSearchRunner` later receives as `capturePostRepository`.
     * `CapturePostDao` and `CaptureRepository` are resolved from the same scope when it is first
     * built.
     */
    private fun createCapturePostRepository(scope: Scope): PermalinkHealer =
        PermalinkHealer(
            postDao = scope.get<CapturePostDao>(),
            resolver = scope.get<CaptureParser>(),
            uploader = scope.get<CaptureRepository>(),
        )

    /**
     * `errorReporter` takes the shared `Logger2`, and background work is tied to the `AppScope`
     * coroutine scope.
     */
    private fun createCaptureSyncer(scope: Scope): CapturePostSync =
        CapturePostSync(
            postDao = scope.get<CapturePostDao>(),
            parseDao = scope.get<CapturePostParseDao>(),
            uploader = scope.get<CaptureRepository>(),
            errorReporter = scope.get<Logger2>(),
            scope = scope.get<CoroutineScope>(named("AppScope")),
        )

    /**
     * This list has seven providers: the six used by `PlatformTrackFinder`, in the same order,
     * followed by `OpenSubsonicSearch`.
     */
    private fun createSearchAggregator(scope: Scope): SearchSessionFactory =
        SearchSessionFactory(
            platforms = listOf<SearchProvider>(
                scope.get<BandcampSource>(),
                scope.get<AppleMusicPlatform>(),
                scope.get<YouTubeApi>(),
                scope.get<SpotifyApi>(),
                scope.get<SoundcloudSource>(),
                scope.get<TidalApi>(),
                scope.get<OpenSubsonicSearch>(),
            ),
            matchCache = scope.get<MatchSubmitter>(),
            sourceRegistry = scope.get<Logger2>(),
            scope = scope.get(named("AppScope")),
            resultCache = scope.get<MatchAttemptSubmitter>(),
        )

    /**
     * Most arguments are resolved once, at construction. The exception is `titleLookup`, which
     * defers its own lookup.
     */
    private fun createCaptureCoordinator(scope: Scope): CaptureSearchRunner =
        CaptureSearchRunner(
            searchSessionFactory = scope.get<SearchSessionFactory>(),
            contentCapture = scope.get<ContentCapture>(),
            syncLabel = scope.get<SyncLabel>(),
            captureExtractionDao = scope.get<CaptureExtractionDao>(),
            captureMatchHintDao = scope.get<CaptureMatchHintDao>(),
            appScope = scope.get<CoroutineScope>(named("AppScope")),
            log = scope.get<Logger2>(),
            permalinkResolver = scope.get<PermalinkResolver>(),
            capturePostDao = scope.get<CapturePostDao>(),
            capturePostRepository = scope.get<PermalinkHealer>(),
            titleLookup = object : TitleLookup {
                override suspend fun lookup(url: String) {
                    // The call's result is not returned; `lookup` itself yields `Unit`.
                    scope.get<CaptureRepository>().finalizeCapture(url)
                }
            },
        )

    /**
     * `SearchNeedCoordinator` depends on `CaptureSearchRunner`, so resolving it first builds the
     * capture search chain.
     */
    private fun createCaptureWorker(scope: Scope): SearchNeedCoordinator =
        SearchNeedCoordinator(
            source = scope.get<CapturePostStore>(),
            launcher = scope.get<CaptureSearchRunner>(),
            providerState = scope.get<DevOptionsFlagStateSource>(),
            scope = scope.get<CoroutineScope>(named("AppScope")),
            inFlightIdsSupplier = {
                scope.get<SearchSessionFactory>().resolveSourceTypes().map { it.name }.toSet()
            },
        )

    /**
     * Each call to the returned lambda builds a new flow through `syncActiveFlow`, rather than
     * reusing one instance.
     */
    private fun syncActiveSupplier(scope: Scope): () -> Flow<Boolean> = {
        syncActiveFlow(scope)
    }

    // True while any source reports a busy sync state; false when no sync service is registered.
    private fun syncActiveFlow(scope: Scope): Flow<Boolean> {
        // `getOrNull` returns null instead of throwing when no `BackgroundSyncService` is
        // registered, which sends execution to the `flowOf(false)` branch.
        val syncService: BackgroundSyncService? = scope.getOrNull<BackgroundSyncService>()
        return syncService?.syncStates()
            ?.map { statusMap -> statusMap.values.any { it is SyncEvent.InProgress } }
            ?.distinctUntilChanged()
            ?: flowOf(false)
    }
}
