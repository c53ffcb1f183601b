/*
 * Registers singletons for a Koin module that connect the app to Spotify and gather the music
 * platform clients in one place. Koin builds each definition the first time it is requested,
 * because the module passes false for eager creation. Resolving SpotifyApi also builds
 * SpotifyAuthManager, and SpotifySource pulls in SpotifyApi, the track mapper and the album cache.
 * PlatformClients sits at the end of this chain and holds the Spotify, SoundCloud and Tidal
 * clients together.
 */
package com.velnoro.p3.di

import com.velnoro.app.domain.sync.SourceKeyStore
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.app.platform.keychain.KeychainApiClient
import com.velnoro.catalog.platform.mock.MockAuthProviderFactory
import com.velnoro.catalog.platform.mock.MockToggle
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.platforms.PlatformClients
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.p3.platform.soundcloud.SoundcloudSource
import com.velnoro.p3.platform.spotify.cache.AlbumCache
import com.velnoro.p3.platform.spotify.mapper.SpotifySource
import com.velnoro.p3.platform.spotify.mapper.SpotifyTrackMapper
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.platform.spotify.api.SpotifyApi
import com.velnoro.platform.spotify.api.SpotifyAuthManager

import io.ktor.client.HttpClient

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.serialization.json.Json

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

object AppModuleKt {
    val appModule: Module = module(false) {
                // The qualifier keeps this limiter apart from any other RateLimiter2 in the graph.
                // The SpotifyApi definition below asks for it by the same name.
                single(named("SpotifyRateLimiter")) { 
                    RateLimiter2(20, 30.toDuration(DurationUnit.SECONDS)) 
                }
                // Spotify requests go through the qualified retrying client and are throttled by
                // the named limiter.
                single<SpotifyApi> {
                    SpotifyApi(
                        get<RetryingHttpClient>(fetchQualifier),
                        get<SpotifyAuthManager>(),
                        get<SourceRepository>(),
                        get<Json>(),
                        config = get<RateLimiter2>(named("SpotifyRateLimiter")),
                    )
                }
                single<SpotifyAuthManager> {
                    // Wrapping get in a lambda looks up MockToggle each time the auth provider
                    // calls it, instead of once when this singleton is built.
                    val getGateway: () -> MockToggle = { get<MockToggle>() }
                
                    val authManager = SpotifyAuthManager(
                        get<HttpClient>(httpClientQualifier),
                        get<PreferencesRepository>(),
                        get<KeychainApiClient>()
                    
                    )

                    // These properties are set after construction, so the constructor must not
                    // depend on them. The provider is chosen from the current build flavor and
                    // uses the system clock.
                    authManager.grantSource =
                        MockAuthProviderFactory.createAuthProvider(
                            currentFlavor(),
                            getGateway,
                            Clock.System
                        
                        )
                    authManager.pendingChoice = get<SourceConnectionGuard>()
                    authManager
                }
                // The cache shares the single SpotifyApi instance and its rate limiter.
                single<AlbumCache> {
                    AlbumCache(get<SpotifyApi>())
                }
                single<SpotifyTrackMapper> { 
                    SpotifyTrackMapper() 
                }
                single<SpotifySource> {
                    SpotifySource(
                        get<TrackRepository>(),
                        get<SpotifyApi>(),
                        get<SpotifyTrackMapper>(),
                        get<AlbumCache>(),
                        get<SourceRepository>(),
                        get<TagSnapshotStore>(),
                        get<SourceKeyStore>()
                    )
                } bind SyncBackend::class
        
            single<PlatformClients> {
                PlatformClients(
                    get<SpotifyApi>(),
                    get<SoundcloudSource>(),
                    get<TidalApi>())
            }
        }
}
