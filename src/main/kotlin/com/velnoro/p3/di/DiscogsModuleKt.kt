/*
 * Registers the Discogs integration as four Koin singletons: a rate limiter, the OAuth API, the
 * data API and a sync processor. discogsModule only delegates to registerDefinitions. Koin builds
 * each singleton on first request, and dependencies are resolved by type from the container.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.api.DiscogsAuthApi
import com.velnoro.p3.platform.discogs.oauth.OAuthHeaderBuilder
import com.velnoro.p3.platform.discogs.sync.DiscogsSyncProcessor
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val discogsModule: Module = module {
    registerDefinitions(this)
}

private fun registerDefinitions(module: Module) {
        module.single<RateLimiter2>(
            named("DiscogsRateLimiter")
        ) {
            RateLimiter2(60)
        }
        // The connection listener is attached inside also, so every consumer gets the instance
        // with SourceConnectionGuard already set.
        module.single {
            (DiscogsAuthApi(get<HttpClient>(), get<PreferencesRepository>(), get<OAuthHeaderBuilder>(), get<Logger>())).also { it.connectionListener = get<SourceConnectionGuard>() }
        }
        module.single {
            // The limiter is requested by the same qualifier it was registered under. A plain
            // get<RateLimiter2>() would look for an unqualified definition instead.
            DiscogsApi(get<RetryingHttpClient>(), get<PreferencesRepository>(), get<OAuthHeaderBuilder>(), get<Json>(), get<RateLimiter2>(
                named("DiscogsRateLimiter")
            ))
        }
        // bind makes a request for SyncBackend return this same DiscogsSyncProcessor instance.
        module.single {
            DiscogsSyncProcessor(get<DiscogsApi>(), get<SourceRepository>(), get<TagSnapshotStore>(), get<TrackRepository>())
        } bind SyncBackend::class
    }
