/*
 * Pairs an embedded CIO server with an atomic slot that holds one pending OAuth request or null.
 */
package com.velnoro.platform.spotify.api

import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import java.util.concurrent.atomic.AtomicReference

internal data class PortServer(
    val server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>,
    val pendingAuth: AtomicReference<PendingAuth?>,
)
