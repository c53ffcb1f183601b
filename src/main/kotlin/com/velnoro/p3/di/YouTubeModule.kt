/*
 * Registers the YouTube integration as lazy Koin singletons. The auth API is wired to the shared
 * SourceConnectionGuard before Koin caches it, and the sync source is also exposed as a
 * SyncBackend. All constructor arguments are resolved by type when each singleton is first
 * requested.
 */
@file:JvmName("YouTubeModule")

package com.velnoro.p3.di

import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.p3.platform.youtube.api.YouTubeApi
import com.velnoro.p3.platform.youtube.api.YouTubeAuthApi
import com.velnoro.p3.platform.youtube.snapshot.YouTubeSyncSource
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

val youTubeModule = module {
    registerYouTubeDefinitions()
}

/**
 * setConnectCallback runs inside apply, so every holder of this singleton sees it already
 * connected to the guard; a missing guard definition makes creation throw.
 */
private fun provideYouTubeAuthenticator(scope: Scope, parameters: ParametersHolder) =
    YouTubeAuthApi(
        httpClient = scope.get(),
        preferences = scope.get(),
        resources = scope.get(),
        keychain = scope.get(),
    ).apply { setConnectCallback(scope.get<SourceConnectionGuard>()) }

private fun provideYouTubeApiClient(scope: Scope, parameters: ParametersHolder) = YouTubeApi(
    networkClient = scope.get(),
    auth = scope.get(),
    settings = scope.get(),
)

private fun provideYouTubeSyncProvider(scope: Scope, parameters: ParametersHolder) = YouTubeSyncSource(
    api = scope.get(),
    trackRepository = scope.get(),
    repository = scope.get(),
    snapshotStore = scope.get(),
)

private fun Module.registerYouTubeDefinitions() {
    single { provideYouTubeAuthenticator(this, it) }
    single { provideYouTubeApiClient(this, it) }
    // bind lets this instance also be found as a SyncBackend, alongside any other backends bound
    // the same way.
    single { provideYouTubeSyncProvider(this, it) }.bind<SyncBackend>()
}
