/*
 * Registers the Apple Music stack as Koin singletons: two named rate limiters, an auth manager, a
 * platform client built on those three, an album cache and track mapper, and a sync processor that
 * combines them and is also exposed as a SyncBackend. Definitions resolve lazily by type or
 * qualifier, so declaration order does not matter, but each named() string must match exactly
 * between a definition and its get.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.AppleMusicPlatform
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.p3.platform.applemusic.AppleMusicTimeouts
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuthManager
import com.velnoro.p3.platform.applemusic.cache.AlbumCache
import com.velnoro.p3.platform.applemusic.mapping.AppleMusicSyncProcessor
import com.velnoro.p3.platform.applemusic.mapping.AppleMusicTrackMapper
import kotlin.time.Duration.Companion.milliseconds
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * DI module for Apple Music service.
 */
val appleMusicModule =
    module {
        // Rate limiters for API protection
        single(named("AppleMusicRateLimiter")) {
            // retryDelay is converted with .milliseconds, so it must hold a millisecond count;
            // this limiter becomes the client's plainExecutor.
            RateLimiter(
                minInterval = AppleMusicTimeouts.instance.retryDelay.milliseconds,
            )
        }
        // Allows 20 requests per window of requestTimeout milliseconds and is passed to the client
        // as its retryExecutor.
        single(named("AppleMusicApiRateLimiter")) {
            RateLimiter2(
                maxRequests = 20,
                window = AppleMusicTimeouts.instance.requestTimeout.milliseconds
            )
        }
        // Token storage
        single {
            AppleMusicAuthManager(
                preferences = get<PreferencesRepository>()
            )
        }
        // Apple Music API client
        single {
            // authManager resolves to the AppleMusicAuthManager singleton above, so token state is
            // shared with everything using this client.
            AppleMusicPlatform(
                client = get<RetryingHttpClient>(),
                json = get(),
                retryExecutor = get(named("AppleMusicApiRateLimiter")),
                plainExecutor = get(named("AppleMusicRateLimiter")),
                preferences = get<PreferencesRepository>(),
                authManager = get(),
            )
        }
        // Apple Music Catalog Repository
        single {
            // Built over the single platform client, so cache fetches go through the same limiters
            // and auth.
            AlbumCache(
                client = get<AppleMusicPlatform>(),
            )
        }
        // Apple Music Match Store
        single {
            AppleMusicTrackMapper()
        }
        // Apple Music sync behavior processor
        single {
            // bind adds SyncBackend as a second type for this same instance, so lookups by either
            // type return one processor.
            AppleMusicSyncProcessor(
                tagRepository = get<TrackRepository>(),
                client = get<AppleMusicPlatform>(),
                mapper = get<AppleMusicTrackMapper>(),
                libraryCache = get<AlbumCache>(),
                settings = get<SourceRepository>(),
                snapshotStore = get<TagSnapshotStore>(),
            )
        }.bind(SyncBackend::class)
    }
