/*
 * Registers the Tidal integration as lazy Koin singletons. A named rate limiter and a named retry
 * policy feed the API client, and the auth manager is hooked to the shared SourceConnectionGuard.
 * The sync processor is exposed both as itself and as a SyncBackend. Each dependency is resolved
 * from the scope at first lookup, so registration order doesn't matter.
 */
@file:JvmName("TidalModule")

package com.velnoro.p3.di

import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.network.RetryPolicy
import com.velnoro.music.platform.RateLimiter
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.p3.platform.tidal.api.TidalAuthManager
import com.velnoro.p3.platform.tidal.cache.AlbumCache
import com.velnoro.p3.platform.tidal.convert.TidalConverter
import com.velnoro.p3.platform.tidal.convert.TidalSyncProcessor
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

val tidalModule = module {
    registerTidalDefinitions()
}

/**
 * Only lookups that name the TidalRateLimiter qualifier receive this 300 ms limiter.
 */
private fun provideTidalRateLimiter(scope: Scope, parameters: ParametersHolder): RateLimiter =
    RateLimiter(300.milliseconds)

/**
 * Uses a ten-minute overall timeout, a 2 s base delay and a 60 s maximum delay, and is reachable
 * only through the TidalResilientRetry qualifier.
 */
private fun provideTidalResilientRetry(scope: Scope, parameters: ParametersHolder): RetryPolicy =
    RetryPolicy(
        timeout = 10.minutes,
        baseDelay = 2.seconds,
        maxDelay = 60.seconds,
    )

// The rate limiter and retry policy are the Tidal-specific named instances.
private fun provideTidalApiClient(scope: Scope, parameters: ParametersHolder) = TidalApi(
    httpClient = scope.get(),
    tokenStore = scope.get(),
    settings = scope.get(),
    preferences = scope.get(),
    json = scope.get(),
    platformContext = scope.get(named("TidalRateLimiter")),
    requestRunner = scope.get(named("TidalResilientRetry")),
)

/**
 * The listener is attached inside apply, so Koin caches a manager that already reports to the
 * guard; creation throws if no SourceConnectionGuard is defined.
 */
private fun provideTidalAuthenticator(scope: Scope, parameters: ParametersHolder) =
    TidalAuthManager(
        httpClient = scope.get(),
        preferences = scope.get(),
        keychain = scope.get(),
    ).apply { setListener(scope.get<SourceConnectionGuard>()) }

private fun provideTidalSessionSource(scope: Scope, parameters: ParametersHolder) =
    AlbumCache(client = scope.get())

private fun provideTidalStateStore(scope: Scope, parameters: ParametersHolder) =
    TidalConverter()

/**
 * idIndex is optional because getOrNull passes null when nothing is registered, while every other
 * argument must resolve or creation throws.
 */
private fun provideTidalSyncProvider(scope: Scope, parameters: ParametersHolder) = TidalSyncProcessor(
    applyTagOpsOn = scope.get(),
    tidalApi = scope.get(),
    itemMapper = scope.get(),
    albumCache = scope.get(),
    repository = scope.get(),
    snapshotStore = scope.get(),
    idIndex = scope.getOrNull(),
)

private fun Module.registerTidalDefinitions() {
    // These qualifier strings must match the ones requested by the API client exactly, or its
    // lookup fails when it is first created.
    single(named("TidalRateLimiter")) { provideTidalRateLimiter(this, it) }
    single(named("TidalResilientRetry")) { provideTidalResilientRetry(this, it) }
    single { provideTidalApiClient(this, it) }
    single { provideTidalAuthenticator(this, it) }
    single { provideTidalSessionSource(this, it) }
    single { provideTidalStateStore(this, it) }
    // bind adds SyncBackend as a second lookup type for this same single instance.
    single { provideTidalSyncProvider(this, it) }.bind<SyncBackend>()
}
