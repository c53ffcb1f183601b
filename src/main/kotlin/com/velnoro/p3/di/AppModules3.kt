/*
 * Defines a Koin module of app-wide singletons: two supervisor coroutine scopes with their own
 * exception handlers, a shared Json, a Ktor HttpClient with a retrying wrapper, and the
 * match-cache submitters. Koin builds each single lazily on its first get, so the order of
 * definitions does not matter. The submitters share AppScope for background work and each resolves
 * MatchSubmitter defensively. MatchAttemptSubmitter takes the same UnifiedObservationSubmitter
 * instance that is built here. Handler failures are logged through Logger2.instance, and
 * unexpected ones also go to ErrorReporter.
 */
package com.velnoro.p3.di

import com.velnoro.p3.analytics.ErrorReporter
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.installRecorder
import com.velnoro.network.resolveCacheDir
import com.velnoro.p3.data.room.BackgroundWrites
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.matchcache.ClientInstanceIdLoader
import com.velnoro.p3.platform.matchcache.MatchAttemptSubmitter
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmitter
import com.velnoro.p3.platform.matchcache.ObservationHasher
import com.velnoro.p3.platform.matchcache.ObservationReceiptCache
import com.velnoro.p3.platform.matchcache.SourceTrackLookup
import com.velnoro.p3.platform.matchcache.UnifiedObservationSubmitter
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModules3 = module {
    /**
     * Application-scoped coroutine scope.
     * Uses SupervisorJob so individual task failures don't cancel siblings,
     * and has a CoroutineExceptionHandler to catch errors from launched coroutines.
     */
    single<CoroutineScope>(named("AppScope")) {
        // CoroutineExceptionHandler catches uncaught exceptions from launched
        // coroutines that don't have their own try/catch.
        val handler = AppScopeExceptionHandler()
        CoroutineScope(SupervisorJob() + Dispatchers.Default + handler)
    }

    single<CoroutineDispatcher>(named("CaptureDispatcher")) {
        // A parallelism of one runs coroutines on this dispatcher one at a time on shared Default
        // threads, so capture work is serialized without a dedicated thread.
        Dispatchers.Default.limitedParallelism(1)
    }

    single<CoroutineScope>(named("CaptureScope")) {
        val handler = CaptureScopeExceptionHandler()
        // BackgroundWrites is joined as a context element, so every coroutine launched in this
        // scope carries it alongside the single-lane dispatcher and the capture handler.
        CoroutineScope(SupervisorJob() + get<CoroutineDispatcher>(named("CaptureDispatcher")) + handler + BackgroundWrites)
    }

    /**
     * Shared Json instance.
     */
    single {
        // ignoreUnknownKeys tolerates extra server fields and isLenient accepts loosely formatted
        // input; prettyPrint makes every encoded payload multi-line.
        Json {
            ignoreUnknownKeys = true
            isLenient = true
            prettyPrint = true
        }
    }
    single {
        HttpClient {
            install(WebSockets)

            // A whole request may take 30 s, connecting 15 s, and a gap between socket packets 30
            // s; exceeding any of them fails the call.
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 30_000
            }

            install(ContentEncoding) {
                // Advertises gzip in Accept-Encoding and transparently decompresses gzip
                // responses.
                gzip()
            }

            install(ContentNegotiation) {
                // Uses the shared Json singleton, so request and response bodies follow its
                // lenient settings.
                json(get<Json>())
                json(Json { ignoreUnknownKeys = true }, contentType = ContentType.Application.Json)
            }

            installRecorder {
                keyProvider = { resolveCacheDir() }
            }
        }
    }

    single {
        // Both arguments resolve to the HttpClient and Json singletons above.
        RetryingHttpClient(client = get(), json = get())
    }

    single { ObservationHasher() }

    /**
     * Cache of server-confirmed observation receipts, persisted via Room.
     */
    single {
        // receiptDao and clock are expected from other modules; resolution fails here if either is
        // missing.
        ObservationReceiptCache(
            receiptDao = get(),
            clock = get(),
        )
    }

    /**
     * Observation coordinator.
     * Falls back to NoOpMatchSubmitter when no MatchSubmitter can be resolved.
     */
    single {
        // Any exception while resolving MatchSubmitter, including a failing constructor, yields
        // NoOpMatchSubmitter, so the graph still builds.
        val submitter = runCatching { get<MatchSubmitter>() }.getOrElse { MatchSubmitter.NoOpMatchSubmitter }
        val lookup = get<SourceTrackLookup>()
        val clientIdLoader = get<ClientInstanceIdLoader>()
        val receiptCache = get<ObservationReceiptCache>()
        val hasher = get<ObservationHasher>()
        // Work launched by the coordinator runs under the supervisor AppScope, so its failures
        // reach AppScopeExceptionHandler instead of cancelling sibling jobs.
        val scope = get<CoroutineScope>(named("AppScope"))
        val log = get<Logger2>()
        UnifiedObservationSubmitter(submitter, lookup, clientIdLoader, receiptCache, hasher, scope, log)
    }

    single {
        // unifiedSubmitter resolves the singleton defined just above, so both classes share one
        // coordinator.
        MatchAttemptSubmitter(
            submitter = runCatching { get<MatchSubmitter>() }.getOrElse { MatchSubmitter.NoOpMatchSubmitter },
            cache = get(),
            buffer = get(),
            scope = get(named("AppScope")),
            logger = get(),
            unifiedSubmitter = get(),
        )
    }

    single {
        // The client uses the same NoOp fallback as the other submitters.
        MetadataObservationSubmitter(
            client = runCatching { get<MatchSubmitter>() }.getOrElse { MatchSubmitter.NoOpMatchSubmitter },
            store = get(),
            resolver = get(),
            scope = get(named("AppScope")),
            logger = get(),
            fallback = get(),
        )
    }
}

/**
 * Catches uncaught exceptions from coroutines launched in the app scope.
 * Logs the exception rather than crashing.
 *
 * Errors whose message mentions a failed fetch are treated as expected network
 * errors and are not reported.
 */
internal class AppScopeExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // A null message becomes empty, matches neither phrase, and so takes the error-and-report
        // path.
        val message = exception.message ?: ""
        // The match is case-insensitive. For example, "TypeError: Failed to fetch" is only logged
        // as a warning and is never sent to ErrorReporter.
        if (message.contains("Fail to fetch", ignoreCase = true) ||
            message.contains("Failed to fetch", ignoreCase = true)
        ) {
            Logger2.instance.warn("AppScope") { "ignored network error: $message" }
        } else {
            val msg = "AppScope uncaught: ${exception::class.simpleName}: $message"
            Logger2.instance.error("AppScope") { msg }
            // Also report to error reporter for crash tracking
            ErrorReporter.reportError(exception, "app_scope")
        }
    }
}

/**
 * Catches uncaught exceptions from coroutines launched in the capture scope
 * and reports them.
 */
internal class CaptureScopeExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * Applies no filtering: every exception is logged as an error and reported with the tag
     * "capture_scope".
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val msg = "CaptureScope uncaught: ${exception::class.simpleName}: ${exception.message}"
        Logger2.instance.error("CaptureScope") { msg }
        ErrorReporter.reportError(exception, "capture_scope")
    }
}
