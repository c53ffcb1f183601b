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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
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
        stopGraph()
        if (savedDbPath == null) System.clearProperty("tangle.db.path") else System.setProperty("tangle.db.path", savedDbPath)
    }
}

/**
 * Cancels the graph's background scopes and waits for their jobs, then stops Koin and forgets the database, so no
 * job writes into a test's folder after the test.
 */
fun stopGraph() {
    GlobalContext.getOrNull()?.let { koin ->
        runBlocking {
            listOf("AppScope", "CaptureScope").forEach { koin.getOrNull<CoroutineScope>(named(it))?.coroutineContext?.job?.cancelAndJoin() }
        }
    }
    stopKoin()
    AppDatabase.resetInstance()
}
