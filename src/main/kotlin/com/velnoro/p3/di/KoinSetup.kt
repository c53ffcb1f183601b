/*
 * Starts Koin with a fixed list of module sets plus any modules the caller passes, then runs two
 * startup housekeeping steps through the root scope. Overriding is enabled, so when two modules
 * define the same type, the one later in the list wins. Caller modules are appended last, so they
 * override the fixed ones. Eager singletons are created only by createEagerKoin, after everything
 * is loaded.
 */
package com.velnoro.p3.di

import com.velnoro.app.data.preferences.PreferencesResetGuard
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.tangle.TangleDataWiper
import org.koin.core.context.startKoin
import org.koin.core.module.Module

fun createEagerKoin(vararg modules: Module) =
    startKoinWithChecks(*modules).also {
        // This runs after every module is loaded, because startKoinWithChecks passes
        // createEagerInstances = false.
        it.koin.createEagerInstances()
    }

fun startKoinWithChecks(vararg modules: Module) =
    startKoin {
        allowOverride(true)
    }.also {
        val allModules =
            appModules3 +
                AppModules4.AppModule +
                AppModules4.UpdateModule +
                AppKoinModule.module +
                PlaybackStreamModule.module +
                AppModule.appModule +
                youTubeModule +
                RekordboxModule +
                AppModule2.appModule +
                openSubsonicModule +
                appleMusicModule +
                ITunesModule.module +
                SoundcloudModule.module +
                DiscogsModule.module +
                AppModule3.module +
                AppModules.module +
                analyticsModule +
                getPlatformModule() +
                tidalModule +
                AppModule4.module +
                SharedModule.module +
                analysisModule +
                connectivityModule +
                flowFieldModule +
                getDomainModule() +
                InboxModule.module +
                DownloadsModule.downloadsModule +
                CoreModule.module +
                mockPlatformsModule +
                modules

        it.koin.loadModules(allModules, allowOverride = true, createEagerInstances = false)
        // A failed wipe is logged rather than thrown, so startup continues. The wipe runs before
        // the preferences check.
        runCatching {
            it.koin.scopeRegistry.rootScope
                .get<TangleDataWiper>()
                .applyPendingWipe()
        }.onFailure { Logger2.instance.errorWithThrowable("KoinSetup", it) { "Requested Tangle data wipe failed" } }
        runCatching {
            // getOrNull skips the reset entirely when no PreferencesResetGuard is registered.
            it.koin.scopeRegistry.rootScope
                .getOrNull<PreferencesResetGuard>()
                ?.resetRestoredPreferences()
        }.onFailure { Logger2.instance.errorWithThrowable("KoinSetup", it) { "Restored preferences check failed" } }
    }
