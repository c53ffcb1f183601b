package com.velnoro.p3.di

import com.velnoro.app.data.preferences.PreferencesResetGuard
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.tangle.TangleDataWiper
import org.koin.core.context.startKoin
import org.koin.core.module.Module

fun createEagerKoin(vararg modules: Module) =
    startKoinWithChecks(*modules).also {
        it.koin.createEagerInstances()
    }

fun startKoinWithChecks(vararg modules: Module) =
    startKoin {
        allowOverride(true)
    }.also {
        val allModules =
            AppModules3.module +
                AppModules4.appModule +
                AppModules4.updateModule +
                AppKoinModule.module +
                PlaybackStreamModule.module +
                AppModule.appModule +
                YouTubeModule.youTubeModule +
                RekordboxModule.module +
                AppModule2.appModule +
                OpenSubsonicModule.module +
                AppleMusicModule.module +
                ITunesModule.module +
                SoundcloudModule.module +
                DiscogsModule.module +
                AppModule3.module +
                AppModules.module +
                AnalyticsModule.analyticsModule +
                PlatformModule.module +
                TidalModule.tidalModule +
                AppModule4.module +
                SharedModule.module +
                AnalysisModule.module +
                ConnectivityModule.connectivityModule +
                FlowFieldModule.flowFieldModule +
                DomainModule.module +
                InboxModule.module +
                DownloadsModule.downloadsModule +
                CoreModule.module +
                FetchModule.module +
                modules

        it.koin.loadModules(allModules, allowOverride = true, createEagerInstances = false)
        runCatching {
            it.koin.scopeRegistry.rootScope
                .get<TangleDataWiper>()
                .applyPendingWipe()
        }.onFailure { Logger2.instance.errorWithThrowable("KoinSetup", it) { "Requested Tangle data wipe failed" } }
        runCatching {
            it.koin.scopeRegistry.rootScope
                .getOrNull<PreferencesResetGuard>()
                ?.resetRestoredPreferences()
        }.onFailure { Logger2.instance.errorWithThrowable("KoinSetup", it) { "Restored preferences check failed" } }
    }
