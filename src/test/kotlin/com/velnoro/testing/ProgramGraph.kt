package com.velnoro.testing

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.getDatabaseBuilder
import com.velnoro.p3.di.AppModule
import com.velnoro.p3.di.AppModule2
import com.velnoro.p3.di.AppModule3
import com.velnoro.p3.di.AppModule4
import com.velnoro.p3.di.AppModules
import com.velnoro.p3.di.AppModules4
import com.velnoro.p3.di.AppKoinModule
import com.velnoro.p3.di.AppModuleKt
import com.velnoro.p3.di.AppModules2
import com.velnoro.p3.di.CommonModule
import com.velnoro.p3.di.ITunesBindingModule
import com.velnoro.p3.di.PlatformModuleKt
import com.velnoro.p3.di.PlaybackCoreModule
import com.velnoro.p3.di.analysisServiceModule
import com.velnoro.p3.di.ServicesModule
import com.velnoro.p3.di.discogsModule
import com.velnoro.p3.di.CoreModule
import com.velnoro.p3.di.DiscogsModule
import com.velnoro.p3.di.DownloadsModule
import com.velnoro.p3.di.ITunesModule
import com.velnoro.p3.di.InboxModule
import com.velnoro.p3.di.PlaybackStreamModule
import com.velnoro.p3.di.RekordboxModule
import com.velnoro.p3.di.SharedModule
import com.velnoro.p3.di.SoundcloudModule
import com.velnoro.p3.di.analysisModule
import com.velnoro.p3.di.analyticsModule
import com.velnoro.p3.di.appModules3
import com.velnoro.p3.di.appleMusicModule
import com.velnoro.p3.di.connectivityModule
import com.velnoro.p3.di.flowFieldModule
import com.velnoro.p3.di.getDomainModule
import com.velnoro.p3.di.getPlatformModule
import com.velnoro.p3.di.mockPlatformsModule
import com.velnoro.p3.di.openSubsonicModule
import com.velnoro.p3.di.tidalModule
import com.velnoro.p3.di.youTubeModule
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import java.io.File
import java.util.Properties

/**
 * The program's Koin graph as the start and `startKoinWithChecks` load it (nothing built eagerly), with the outside world
 * replaced: the data folder is [dataDir], settings live in memory and every HTTP request goes to [server].
 */
class ProgramGraph(
    dataDir: File,
    server: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
) : AutoCloseable {
    val engine = MockEngine(server)
    private val savedDbPath = System.setProperty("tangle.db.path", File(dataDir, "tangle.db").path)

    val koin: Koin = run {
        AppDatabase.resetInstance()
        val outside = module {
            single<Settings> { PropertiesSettings(Properties()) }
            // AppModule3.provideAppDatabase is never registered in p3/di (reported to the lead); this stands for it.
            single<AppDatabase> { AppDatabase.get(getDatabaseBuilder()) }
            single {
                HttpClient(engine) {
                    install(ContentNegotiation) {
                        json(get<Json>())
                        json(Json { ignoreUnknownKeys = true })
                    }
                }
            }
        }
        // The start loads the common module first (app/Main.kt), then the graph of startKoinWithChecks.
        val modules = listOf(CommonModule.commonModule("desktop", false)) + appModules3 + AppModules4.AppModule + AppModules4.UpdateModule + AppKoinModule.module +
            PlaybackStreamModule.module + AppModule.appModule + youTubeModule + RekordboxModule + AppModule2.appModule +
            openSubsonicModule + appleMusicModule + ITunesModule.module + SoundcloudModule.module + DiscogsModule.module +
            AppModule3.module + AppModules.module + analyticsModule + getPlatformModule() + tidalModule + AppModule4.module +
            SharedModule.module + analysisModule + connectivityModule + flowFieldModule + getDomainModule() +
            InboxModule.module + DownloadsModule.downloadsModule + CoreModule.module + mockPlatformsModule +
            // Modules of p3/di that the start does not load yet (reported to the lead).
            AppModule3.appModule + PlaybackCoreModule.module + analysisServiceModule + ServicesModule.module + AppModuleKt.appModule + PlatformModuleKt.platformModule + discogsModule +
            AppModules2.module + ITunesBindingModule.module + outside
        koinApplication { allowOverride(true) }.also { it.koin.loadModules(modules, allowOverride = true) }.koin
    }

    override fun close() {
        koin.close()
        AppDatabase.resetInstance()
        if (savedDbPath == null) System.clearProperty("tangle.db.path") else System.setProperty("tangle.db.path", savedDbPath)
    }
}
