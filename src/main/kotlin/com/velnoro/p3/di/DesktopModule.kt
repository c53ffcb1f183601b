package com.velnoro.p3.di

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.music.platform.TextFetcher
import com.velnoro.network.BandcampHttpClient
import com.velnoro.platform.bandcampdownloads.BandcampDownloadGateway
import com.velnoro.platform.bandcampdownloads.BandcampDownloader
import com.velnoro.platform.bandcampdownloads.BandcampPurchaseImporter
import com.velnoro.platform.bandcampdownloads.DownloadCounter
import com.velnoro.platform.bandcampdownloads.DownloadPreferencesImpl
import com.velnoro.platform.bandcampdownloads.DownloadWorkerImpl
import com.velnoro.platform.bandcampdownloads.PathSetting
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Desktop-specific dependency injection module.
 * 
 * This module provides desktop-specific implementations for dependencies,
 * such as the text fetcher and the Bandcamp download components.
 */
object DesktopModule {

    /**
     * Desktop-specific Koin module
     */
    val desktopModule = module {

        // Include the shared module configured for the desktop platform
        includes(CommonModule.commonModule("desktop", false))

        // Register desktop definitions
        registerDesktopDefinitions()
    }

    /**
     * Desktop-specific dependency registration
     */
    private fun Module.registerDesktopDefinitions() {
        // Each single is created on first request and then shared, so every TextFetcher consumer
        // gets the same BandcampHttpClient.
        single<TextFetcher> { provideNetworkConfig() }
        single<PathSetting> { provideDownloadPreferences() }
        single<BandcampDownloadGateway> { provideDownloadState() }
        single<DownloadCounter> { provideDownloadWorker() }
    }

    /**
     * Provides the desktop text fetcher backed by the default HTTP client
     */
    private fun Scope.provideNetworkConfig(): TextFetcher {
        return BandcampHttpClient()
    }

    /**
     * Provides desktop-specific download preferences
     */
    private fun Scope.provideDownloadPreferences(): PathSetting {
        // PreferencesRepository is not defined in this module, so it must come from the included
        // common module or another loaded module, or the first PathSetting lookup fails.
        val preferencesRepository = get<PreferencesRepository>()
        return DownloadPreferencesImpl(preferencesRepository)
    }

    /**
     * Provides the desktop download gateway
     */
    private fun Scope.provideDownloadState(): BandcampDownloadGateway {
        // Takes no injected dependencies, and as a single it is built once per Koin application.
        return BandcampDownloader()
    }

    /**
     * Provides desktop-specific download worker
     */
    private fun Scope.provideDownloadWorker(): DownloadCounter {
        // The last argument's type is inferred from the fourth constructor parameter, so changing
        // that parameter's type changes which definition is looked up.
        return DownloadWorkerImpl(
            get<BandcampPurchaseImporter>(),
            get<BackgroundSyncService>(),
            get<FeedbackStore>(),
            get()
        )
    }

}
