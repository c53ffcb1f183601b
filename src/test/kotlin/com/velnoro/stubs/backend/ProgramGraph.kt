// Test fixture: the program's Koin graph (KoinSetup's list, with the p3/di modules it leaves out) on a data folder
// of its own, its backend pointed at the stand-in.
package com.velnoro.stubs.backend

import com.velnoro.testing.stopGraph
import com.velnoro.data.sync.SyncDatabaseCallback
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.CollectionSyncCursor
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.platform.rekordbox.live.LiveWriteSettings
import com.velnoro.platform.rekordbox.live.RekordboxAgentDetector
import com.velnoro.platform.rekordbox.live.RekordboxLiveClient
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.getDatabaseBuilder
import com.velnoro.p3.di.AppModule3
import com.velnoro.p3.di.AppModuleKt
import com.velnoro.p3.di.AppModules2
import com.velnoro.p3.di.DesktopModule
import com.velnoro.p3.di.ITunesBindingModule
import com.velnoro.p3.di.PlatformModuleKt
import com.velnoro.p3.di.PlaybackCoreModule
import com.velnoro.p3.di.ServicesModule
import com.velnoro.p3.di.analysisServiceModule
import com.velnoro.p3.di.discogsModule
import com.velnoro.p3.di.startKoinWithChecks
import com.velnoro.platform.tangle.EnvironmentManager
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import java.io.File

/** Starts the graph with the library database at [dataDir]/tangle.db; [extra] modules come last. */
fun startProgramGraph(dataDir: File, backend: StandInBackend, vararg extra: Module): Koin {
    // java.util.prefs stores (dev options, DatabaseSettings) go to a folder of the test run, not the user's.
    if (System.getProperty("java.util.prefs.userRoot") == null) {
        System.setProperty("java.util.prefs.userRoot", java.nio.file.Files.createTempDirectory("prefs").toString())
    }
    AppDatabase.resetInstance()
    System.setProperty("tangle.db.path", File(dataDir, "tangle.db").path)
    val test = module {
        single<EnvironmentManager> { backend.environment }
        // As AppModule3's provideAppDatabase builds it, which no definition calls yet.
        single<AppDatabase> {
            AppDatabase.get(getDatabaseBuilder().addCallback(SyncDatabaseCallback(CollectionSyncCursor(get()))))
        }
        // Bindings no p3/di module has yet: the repository facade is the DuplicateMerger; BackgroundSyncService's
        // coroutineRunner (an unqualified CoroutineScope) is the app scope; the Rekordbox live writer (its agent is
        // looked for on macOS only).
        single<DuplicateMerger> { get<TrackRepository>() as DuplicateMerger }
        single<kotlinx.coroutines.CoroutineScope> { get(org.koin.core.qualifier.named("AppScope")) }
        single {
            RekordboxLiveWriter(
                RekordboxAgentDetector(get(), File(dataDir, "rekordbox-options.json").toPath()) { emptyList() },
                RekordboxLiveClient(java.net.http.HttpClient.newHttpClient()),
                LiveWriteSettings(get()),
                get(),
            )
        }
    }
    return startKoinWithChecks(
        AppModule3.appModule, AppModule3.providersModule, AppModule3.jobsModule, AppModuleKt.appModule,
        AppModules2.module, analysisServiceModule, discogsModule, ITunesBindingModule.module,
        PlatformModuleKt.platformModule, DesktopModule.desktopModule, ServicesModule.module, PlaybackCoreModule.module, test, *extra,
    ).koin
}

fun stopProgramGraph() = stopGraph()

/** One device's own settings and session store, in memory, so two devices in one test don't share them. */
fun deviceStores(): Module = module {
    single<com.russhwolf.settings.Settings> { com.russhwolf.settings.PropertiesSettings(java.util.Properties()) }
    single<com.velnoro.platform.auth.SessionStore> {
        com.velnoro.platform.auth.SessionStore(com.russhwolf.settings.PropertiesSettings(java.util.Properties()))
    }
}

/**
 * Registers [email] (once) through the graph's AuthApi, makes it paid on the stand-in when [paid], signs in and
 * hands the session to the graph's AuthStateService as the login screen does. Returns the account id.
 */
suspend fun Koin.signInOnDevice(backend: StandInBackend, email: String, paid: Boolean): String {
    val api = get<com.velnoro.platform.auth.AuthApi>()
    val password = "pass-$email"
    api.register(email, password, null, false)
    var login = api.login(email, password, false) as com.velnoro.platform.auth.AuthApi.ApiResult.Success
    if (paid) {
        backend.store.setPaid(login.data.userId!!)
        login = api.login(email, password, false) as com.velnoro.platform.auth.AuthApi.ApiResult.Success
    }
    get<com.velnoro.platform.auth.AuthStateService>().onSignedIn(
        login.data.userId!!, email, login.data.accessToken, login.data.refreshToken!!, login.data.tier,
    )
    return login.data.userId!!
}
