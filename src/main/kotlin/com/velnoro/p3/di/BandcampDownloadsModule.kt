/*
 * Registers the Bandcamp download objects as one Koin module: a purchase importer, a track
 * resolver, a download linker and a download worker that is also served as DownloadStatusSource.
 * Each definition is a Koin single, so all consumers share one instance, built on first request.
 * The resolver, linker and worker all pull the importer from the container. The linker and worker
 * also share the "AppScope" coroutine scope, PathSetting and BandcampDownloadGateway.
 */
package com.velnoro.p3.di

import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.bandcampdownloads.BandcampDownloadClient
import com.velnoro.platform.bandcampdownloads.BandcampDownloadGateway
import com.velnoro.platform.bandcampdownloads.BandcampDownloadLinker
import com.velnoro.platform.bandcampdownloads.BandcampDownloadRequests
import com.velnoro.platform.bandcampdownloads.BandcampDownloadWorker
import com.velnoro.platform.bandcampdownloads.BandcampPurchaseImporter
import com.velnoro.platform.bandcampdownloads.BandcampTrackResolver
import com.velnoro.platform.bandcampdownloads.DownloadStatusSource
import com.velnoro.platform.bandcampdownloads.PathSetting
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.p3.platform.filesync.TrackSourceLoader
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

object BandcampDownloadsModule {

    /**
     * platform and depMode are captured by this closure and reach only the worker definition.
     */
    fun downloadsModule(platform: String, depMode: Boolean): Module = module {
        single { makeDownloadManager(this, it) }
        single { makeDownloadService(this, it) }
        single { makeSyncWorker(this, it) }
        // Binds DownloadStatusSource to the existing worker singleton rather than a new object, so
        // status readers see the same worker instance.
        single { makeDownloadsHandle(this, it) }
        single { makeBandcampDownloader(platform, depMode, this, it) }
    }

    /**
     * sourceRepository is resolved by the constructor's parameter type, so Koin injects whatever
     * single is registered for that type and throws if none exists.
     */
    private fun makeDownloadManager(
        scope: Scope,
        params: ParametersHolder,
    ) = BandcampPurchaseImporter(
        trackRepository = scope.get<TrackRepository>(),
        importLogger = scope.get<Logger2>(),
        sourceRepository = scope.get(),
    )

    private fun makeDownloadService(
        scope: Scope,
        params: ParametersHolder,
    ): TrackSourceLoader {
        // The declared return type TrackSourceLoader is the key this single registers under, so
        // callers must request TrackSourceLoader, not BandcampTrackResolver.
        return BandcampTrackResolver(
            session = scope.get<PathSetting>(),
            client = scope.get<BandcampDownloadGateway>(),
            resolver = scope.get<BandcampPurchaseImporter>(),
        )
    }

    private fun makeSyncWorker(
        scope: Scope,
        params: ParametersHolder,
    ) =
        BandcampDownloadLinker(
            syncService = scope.get<BackgroundSyncService>(),
            linker = scope.get<BandcampPurchaseImporter>(),
            pathStore = scope.get<PathSetting>(),
            indexSource = scope.get<BandcampDownloadGateway>(),
            indexReporter = scope.get<BandcampDownloadClient>(),
            bandcampIdSource = scope.get<SyncLabel>(),
            scope = scope.get<CoroutineScope>(qualifier = named("AppScope")),
            logger = scope.get<Logger2>(),
        )

    private fun makeDownloadsHandle(
        scope: Scope,
        params: ParametersHolder,
    ): DownloadStatusSource =
        scope.get<BandcampDownloadWorker>()

    /**
     * signedIn gets the AppLifecycleTracker's foreground value only when depMode is true. With
     * depMode false it is null and the tracker is never resolved. topics and requests use
     * getOrNull, so the worker is still built, with null, when either type has no definition.
     * Every other get here fails when its type is missing.
     */
    private fun makeBandcampDownloader(
        platform: String,
        depMode: Boolean,
        scope: Scope,
        @Suppress("UNUSED_PARAMETER") params: ParametersHolder,
    ) =
        BandcampDownloadWorker(
            client = scope.get<BandcampDownloadClient>(),
            syncLabel = scope.get<SyncLabel>(),
            flags = scope.get<DevOptionsFlagStateSource>(),
            authEvents = scope.get<AuthEventSource>(),
            authState = scope.get<AuthStateService>(),
            preferences = scope.get<PreferencesRepository>(),
            pathSetting = scope.get<PathSetting>(),
            gateway = scope.get<BandcampDownloadGateway>(),
            httpClient = scope.get<HttpClient>(),
            importer = scope.get<BandcampPurchaseImporter>(),
            syncService = scope.get<BackgroundSyncService>(),
            feedback = scope.get<FeedbackStore>(),
            scope = scope.get<CoroutineScope>(qualifier = named("AppScope")),
            logger = scope.get<Logger2>(),
            deviceId = platform,
            signedIn = if (depMode) scope.get<AppLifecycleTracker>().foreground else null,
            topics = scope.getOrNull<TopicObserver>(),
            requests = scope.getOrNull<BandcampDownloadRequests>(),
        )

}
