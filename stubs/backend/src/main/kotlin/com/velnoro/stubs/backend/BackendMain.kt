// Stand-in for the product's backend ("Tangle"), which can't be had: a small in-memory server for the clients' routes.
package com.velnoro.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The port of the code's LOCAL ServerEnvironment (`http://localhost:8790`). */
const val LOCAL_PORT = 8790

internal val backendJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    isLenient = true
}

@Serializable
internal data class ErrorBody(val error: String, val message: String = error, val periodEnd: String? = null)

internal suspend fun RoutingContext.fail(status: HttpStatusCode, error: String, message: String = error) {
    call.respond(status, ErrorBody(error, message))
}

/** All routes of the stand-in over one in-memory [store]. */
fun Application.backendModule(store: BackendStore) {
    install(ContentNegotiation) { json(backendJson) }
    install(WebSockets)
    routing {
        authRoutes(store)
        billingRoutes(store)
        collectionRoutes(store)
        sharedPlaylistRoutes(store)
        inboxRoutes(store)
        captureRoutes(store)
        keychainRoutes(store)
        matchCacheRoutes(store)
        miscRoutes(store)
    }
}

/** Starts the stand-in on [port] (0 picks a free one); [wait] blocks the caller until it stops. */
fun startBackend(
    port: Int = LOCAL_PORT,
    store: BackendStore = BackendStore(),
    wait: Boolean = false,
): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = port, host = "127.0.0.1") { backendModule(store) }.start(wait = wait)

fun main(args: Array<String>) {
    val portIndex = args.indexOf("--port")
    val port = if (portIndex >= 0) args.getOrNull(portIndex + 1)?.toIntOrNull() ?: LOCAL_PORT else LOCAL_PORT
    println("Backend stand-in listening on http://localhost:$port")
    startBackend(port, BackendStore(), wait = true)
}
