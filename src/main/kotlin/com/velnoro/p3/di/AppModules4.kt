/*
 * Declares the Koin modules that build the app-wide singletons and the update subsystem. AppModule
 * supplies logging, file storage, settings-backed preferences, branch strings and the clock.
 * UpdateModule builds the update checkers and the in-app updater from those bindings. UpdateModule
 * also resolves bindings such as the named "appVersion" and "AppScope" that neither module
 * declares, so these must be loaded into the same Koin instance before first resolution.
 */
package com.velnoro.p3.di

import com.russhwolf.settings.Settings
import com.velnoro.app.data.file.FileStoreConfig
import com.velnoro.app.data.file.FileStub
import com.velnoro.app.data.preferences.SettingsPreferencesRepository
import com.velnoro.data.sync.PreferenceSyncPayload
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.p3.data.util.Marker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.update.HttpUpdateChecker
import com.velnoro.p3.domain.update.InAppUpdater
import com.velnoro.p3.domain.update.NoStoreUpdateStatus
import com.velnoro.p3.domain.update.UpdateStateStore
import com.velnoro.p3.domain.update.UpdateStatus
import com.velnoro.p3.domain.update.createUpdater
import com.velnoro.p3.domain.update.isNotMacAppStore
import com.velnoro.platform.billing.DistributionChannelResolver
import com.velnoro.p3.domain.update.UpdateChecker
import com.velnoro.p3.domain.update.UpdateChecker2
import com.velnoro.p3.domain.update.UpdateGate
import com.velnoro.app.createPlatformInfo
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.BuildBranch
import com.velnoro.music.platform.Placeholder
import com.velnoro.music.platform.PlatformInfo
import com.velnoro.music.platform.SettingsProvider.createSettings
import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.music.platform.withAppPrefix
import kotlin.time.Clock
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

object AppModules4 {
    val AppModule: Module = module {
        single<Logger2> { Logger2.getInstance() }
        single<FileStoreConfig> { FileStoreConfig() }
        single<FileStub> { FileStub() }
        // Settings comes from the binding below. Roaming value changes go to RootSyncForwarder.
        // The ready flag is read once, when Koin first creates this singleton.
        single<PreferencesRepository> {
            SettingsPreferencesRepository(
                settings = get(),
                onRoamingValueChanged = RootSyncForwarder(getKoin()),
                ready = PlatformInfo.Availability.isAvailable()
            )
        }
        // Both branch strings share the String type, so only the qualifier tells them apart. An
        // unqualified get<String>() matches neither.
        single<String>(qualifier = named("branchName")) { BuildBranch.getBranchName() }
        single<String>(qualifier = named("branchSuffix")) { BuildBranch.getBranchSuffix() }
        single<Marker> { Marker() }
        single<Placeholder> { Placeholder() }
        // This Settings instance is the one that SettingsPreferencesRepository above receives
        // through get().
        single<Settings> { createSettings(BuildBranch.withAppPrefix()) }
        single<Clock> { Clock.System }
    }

    val UpdateModule: Module = module {
        // Any platform name containing "Wasm" in any letter case selects the relative path.
        // "WasmJs" gives "/downloads-proxy/latest.json".
        single<UpdateChecker2> {
            // Wasm builds load the update manifest through a relative proxy path
            val latestUrl = if (createPlatformInfo().platformName.contains("Wasm", ignoreCase = true)) {
                "/downloads-proxy/latest.json"
            } else {
                "https://downloads.example/latest.json"
            }
            // The first two arguments are resolved by type. The third is the String registered
            // under "appVersion".
            HttpUpdateChecker(get(), get(), get(named("appVersion")), latestUrl)
        }
        // The in-app updater as createUpdater builds it; the Store status is only read for a Windows Store
        // install, which this build never is.
        single<UpdateStatus> { NoStoreUpdateStatus }
        single<UpdateStateStore> {
            // apiGated is computed once, from the resolved distribution channel, when this
            // singleton is first created.
            createUpdater(
                currentVersion = get(named("appVersion")),
                dataRepository = get(),
                feedback = get(),
                logger = get(),
                json = get(),
                appContext = get(named("AppScope")),
                platformCadence = get(),
                apiGated = isNotMacAppStore(DistributionChannelResolver.resolve().wire),
            )
        }
        // This resolves to the same UpdateStateStore instance, so both types share one updater.
        single<InAppUpdater> { get<UpdateStateStore>() }
        // The sixth dependency is optional and becomes null if unbound. Automatic checks are
        // enabled only when the current flavor counts as a release flavor.
        single<UpdateChecker> {
            UpdateChecker(
                get(),
                get(),
                get(),
                get(),
                get(),
                getOrNull(),
                autoCheckEnabled = UpdateGate.isReleaseFlavor(currentFlavor())
            )
        }
    }

    /**
     * Looks up the root-scope listener on every push rather than at construction. A listener
     * registered later still receives payloads.
     */
    internal class RootSyncForwarder(
        private val koin: Koin
    ) : RoamingPreferenceCatalog.PreferencePushListener {
        override fun pushPayload(payload: PreferenceSyncPayload) {
            // If no listener is bound, the payload is dropped silently.
            koin.scopeRegistry.rootScope.getOrNull<RoamingPreferenceCatalog.PreferencePushListener>()?.pushPayload(payload)
        }
    }
}
