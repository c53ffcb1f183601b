/*
 * Registers three Koin singletons for purchase downloads: the download client, the request
 * coordinator and the browser extension client. The coordinator and the extension client both
 * resolve the one BandcampDownloadClient singleton, so they share a single client instance. Koin
 * builds each single on its first lookup, so the order of registration does not fix the order of
 * construction.
 */
package com.velnoro.p3.di

import com.velnoro.p3.platform.browserextension.BrowserExtensionClient
import com.velnoro.platform.bandcampdownloads.BandcampDownloadClient
import com.velnoro.platform.bandcampdownloads.BandcampDownloadRequests
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

object DownloadsModule {

    /**
     * Every other dependency these definitions need, such as the HTTP client, server config, token
     * provider and logger, must come from other modules loaded alongside this one.
     */
    val downloadsModule = module {
        registerDownloadDefinitions()
    }

    private fun Module.registerDownloadDefinitions() {
        single<BandcampDownloadClient> { provideBandcampDownloader() }
        single<BandcampDownloadRequests> { provideDownloadCoordinator() }
        single<BrowserExtensionClient> { provideBrowserExtension() }
    }

    private fun Scope.provideBandcampDownloader(): BandcampDownloadClient {
        // client and serverConfig are resolved by type alone, so Koin fails at first lookup unless
        // exactly one matching definition is loaded.
        return BandcampDownloadClient(
            client = get(),
            serverConfig = get(),
            tokenProvider = get<UserSessionAuthTokenProvider>()
        )
    }

    private fun Scope.provideDownloadCoordinator(): BandcampDownloadRequests{
        // bandcampPurchaseDownloadsEnabled is read only once, when this singleton is first built.
        // The "AppScope" qualifier must match the name the CoroutineScope was registered under.
        return BandcampDownloadRequests(
            api = get<BandcampDownloadClient>(),
            deviceStore = get<com.velnoro.domain.sync.collection.SyncLabel>(),
            signedIn = get<com.velnoro.app.platform.features.DevOptionsFlagStateSource>().bandcampPurchaseDownloadsEnabled,
            feedback = get<com.velnoro.p3.domain.feedback.FeedbackStore>(),
            scope = get<kotlinx.coroutines.CoroutineScope>(org.koin.core.qualifier.named("AppScope")),
            logger = get()
        )
    }

    private fun Scope.provideBrowserExtension(): BrowserExtensionClient {
        return BrowserExtensionClient(
            httpClient = get(),
            urlProvider = get(),
            tokenProvider = get<UserSessionAuthTokenProvider>(),
            deviceRepository = get<BandcampDownloadClient>()
        )
    }
}
