/*
 * Keeps a map of remote boolean flags fetched over HTTP from the environment's /flags endpoint and
 * pushes each successful fetch into per-flag StateFlows handed out by flagFlow. Construction
 * restores the persisted flag JSON and the last fetch time from preferences, then passes refresh
 * to launchAuthWatcher together with sessionFlow. refresh runs under refreshMutex: it replaces the
 * map, persists it, updates every watcher, then records the fetch time and clears staleness. When
 * a fetch is skipped or fails, staleness is recomputed from the last fetch time against
 * DemoFlagStore.staleThreshold.
 */
package com.velnoro.app.platform.features

import com.velnoro.p3.api.features.FeatureFlagsResponse
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.tangle.EnvironmentManager
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Fetches remote feature flags via the Tangle API flags endpoint.
 *
 * Flags are kept in-memory and each refresh is published to all registered watchers.
 * The last flag values and fetch timestamp are persisted through
 * [PreferencesRepository] as JSON so they survive process death: flag values are
 * restored on construction and seeded into any watcher created afterward, and the last
 * fetch time seeds staleness so a previously-fresh cache isn't wrongly treated as stale
 * on cold start. [TangleFeatureFlags] owns the serialization of the flag map.
 */
class TangleFeatureFlags(
    private val httpClient: HttpClient,
    private val scope: CoroutineScope,
    private val tangleClient: EnvironmentManager,
    private val sessionProvider: () -> AuthState,
    private val sessionFlow: Flow<AuthState>,
    private val installIdProvider: () -> String,
    private val preferences: PreferencesRepository,
    private val appVersion: String,
    private val clientName: String,
    private val logger: Logger2 = Logger2.shared(),
    private val clock: Clock = Clock.System,
) : DemoFlagStore {

    private companion object
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }
    private val mutableFetched = MutableStateFlow(false)
    private val fetched: StateFlow<Boolean> = mutableFetched.asStateFlow()
    private val mutableLastFetch = MutableStateFlow<Instant?>(null)
    private val lastFetch: StateFlow<Instant?> = mutableLastFetch.asStateFlow()
    private val mutableStale = MutableStateFlow(true)
    private val stale: StateFlow<Boolean> = mutableStale.asStateFlow()

    // Restored from persistence so they apply before the first network fetch completes.
    private val flagsState = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /**
     * Each entry pairs the flow handed out for a flag with the default given on its first request.
     * That default is reapplied whenever a fetched map lacks the key. All access goes through
     * synchronized(flagWatchers).
     */
    private val flagWatchers = mutableMapOf<String, Pair<MutableStateFlow<Boolean>, Boolean>>()
    private val fetchMutex = Mutex()
    private val refreshMutex = Mutex()

    /**
     * Init blocks run in order, so persisted values are already in flagsState before the second
     * block starts any refresh.
     */
    init {
        // Seed staleness from the persisted fetch time so we don't wrongly treat a
        // previously-fresh cache as stale on cold start.
        preferences.getFeatureFlagsLastRefresh()?.let { persisted ->
            mutableLastFetch.value = Instant.fromEpochMilliseconds(persisted)
            // A persisted time older than the threshold leaves isStale true; a recent one sets it
            // false before any network call.
            updateStale()
        }
        // If nothing was persisted or it cannot be parsed, this is an empty map and watchers start
        // at their defaults.
        flagsState.value = loadPersistedFlags()
    }

    init {
        // Cancellation is rethrown so the scope can stop the watcher; any other error is only
        // logged, so one failed refresh does not end it.
        launchAuthWatcher(scope, sessionFlow) {
            try {
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                logger.e(TAG, error) { "Failed to refresh feature flags" }
            }
        }
    }

    override val isStale: StateFlow<Boolean> get() = stale

    override fun flagFlow(flag: String, default: Boolean): StateFlow<Boolean> {
        // Only the first call's default is stored; a later call with a different default gets the
        // existing flow, and its default is ignored.
        return synchronized(flagWatchers) {
            val existing = flagWatchers[flag]
            if (existing != null) return existing.first
            // For example, with persisted {"x": true} and default false, the new flow starts at
            // true.
            val startingValue = flagsState.value[flag] ?: default
            val flowPair = MutableStateFlow(startingValue) to default
            flagWatchers[flag] = flowPair
            flowPair.first
        }
    }

    override suspend fun refresh() {
        refreshMutex.withLock {
            // While the environment is not ready no request is sent; only staleness is rechecked,
            // so a cache past the threshold turns stale.
            if (!tangleClient.isReady) {
                updateStale()
                return
            }
            try {
                // Retry when the signed-in token changed while the request was in flight.
                repeat(3) {
                    val tokenAtStart = accessToken()
                    val response = httpClient.prepareRequest {
                        url(tangleClient.url + "/flags")
                        parameter("appVersion", appVersion)
                        parameter("client", clientName)
                        // A signed-in session is identified by its bearer token; otherwise the
                        // install id goes in the query instead.
                        if (tokenAtStart != null) {
                            header(HttpHeaders.Authorization, "Bearer $tokenAtStart")
                        } else {
                            parameter("installId", installIdProvider())
                        }
                        method = HttpMethod.Get
                    }.execute()
                    // The previous flags and fetch time are kept; only staleness is recomputed.
                    if (!response.status.isSuccess()) {
                        logger.w(TAG) { "Failed to fetch flags: ${response.status}" }
                        updateStale()
                        return
                    }
                    val responseFlags = json.decodeFromString<FeatureFlagsResponse>(response.bodyAsText()).flags
                    flagsState.update { responseFlags }
                    // Persist the fresh map so it survives process death.
                    preferences.setFeatureFlagsValues(
                        json.encodeToString(
                            MapSerializer(String.serializer(), Boolean.serializer()),
                            responseFlags,
                        ),
                    )
                    fetchMutex.withLock {
                        synchronized(flagWatchers) {
                            flagWatchers.forEach { (flag, watcher) ->
                                val (flow, default) = watcher
                                // Keys missing from the response fall back to the watcher's
                                // default, so a flag the server drops reverts rather than keeping
                                // its old value.
                                flow.value = responseFlags[flag] ?: default
                            }
                        }
                    }
                    val now = clock.now()
                    mutableLastFetch.value = now
                    preferences.setFeatureFlagsLastRefresh(now.toEpochMilliseconds())
                    mutableStale.value = false
                    mutableFetched.value = true
                    logger.d(TAG) { "Fetched ${responseFlags.size} feature flags" }
                    // If the session changed during the request, for example a sign-in, the next
                    // pass refetches with the new credentials.
                    if (accessToken() == tokenAtStart) return
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Decoding or network failures keep the last good map and watcher values.
                logger.e(TAG, error) { "Error fetching feature flags" }
                updateStale()
            }
        }
    }

    private fun loadPersistedFlags(): Map<String, Boolean> {
        val raw = preferences.getFeatureFlagsValues() ?: return emptyMap()
        // Corrupt stored JSON is treated as if nothing were persisted rather than failing
        // construction.
        return runCatching {
            json.decodeFromString<Map<String, Boolean>>(MapSerializer(String.serializer(), Boolean.serializer()), raw)
        }.getOrElse {
            logger.w(TAG) { "Ignoring unreadable persisted feature flags" }
            emptyMap()
        }
    }

    /**
     * Any state other than SignedIn yields null, which makes the request use the install id.
     */
    private fun accessToken(): String? = (sessionProvider() as? AuthState.SignedIn)?.accessToken

    private fun updateStale() {
        val last = mutableLastFetch.value
        // The comparison is strict, so an age exactly equal to the threshold still counts as
        // fresh.
        mutableStale.value = last == null || clock.now() - last > DemoFlagStore.staleThreshold
    }
}

/**
 * Shared log tag for every logger call in this class.
 */
private const val TAG = "TangleRemoteFeatureFlags"
