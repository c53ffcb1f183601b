package com.velnoro.testing

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.velnoro.app.startExtras
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.di.startKoinWithChecks
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import java.io.File
import java.util.Properties

/**
 * The program's Koin graph as the start builds it (`startKoinWithChecks` with the start's extras, nothing built
 * eagerly), with the outside world replaced: the database lives in [dataDir], settings in memory, and every
 * HTTP request goes to [server]. [extra] comes last.
 */
class ProgramGraph(
    dataDir: File,
    extra: Module = module { },
    server: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
) : AutoCloseable {
    val engine = MockEngine(server)
    private val savedDbPath = System.setProperty("tangle.db.path", File(dataDir, "tangle.db").path)

    val koin: Koin = run {
        AppDatabase.resetInstance()
        val outside = module {
            single<Settings> { PropertiesSettings(Properties()) }
            single {
                HttpClient(engine) {
                    install(ContentNegotiation) {
                        json(get<Json>())
                        json(Json { ignoreUnknownKeys = true })
                    }
                }
            }
        }
        startKoinWithChecks(*(startExtras + outside + extra).toTypedArray()).koin
    }

    override fun close() {
        stopKoin()
        AppDatabase.resetInstance()
        if (savedDbPath == null) System.clearProperty("tangle.db.path") else System.setProperty("tangle.db.path", savedDbPath)
    }
}
