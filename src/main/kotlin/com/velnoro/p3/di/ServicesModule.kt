/*
 * Wires the Tangle service integrations into Koin as singletons. An EnvironmentManager sits at the
 * center and is built from environment variables, system properties and the app flavor. The
 * request signer, match cache, collection sync, capture upload and merge reporting all read it,
 * and the last four fall back to no-op or unavailable implementations when its ready flag is
 * false. Capture classes are then built on top of those clients, and the merge reporter takes a
 * batch config that is also parsed from environment variables. Each provider runs once, on first
 * resolution, so the environment values it reads stay fixed for the life of the container.
 */
package com.velnoro.p3.di

import com.velnoro.app.domain.capture.CaptureLink
import com.velnoro.app.domain.capture.CaptureQueue
import com.velnoro.app.domain.capture.CaptureSubmitter
import com.velnoro.app.domain.capture.PendingShareStore
import com.velnoro.domain.sync.collection.DeviceIdentity
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.platform.capture.ContentCapture
import com.velnoro.p3.platform.capture.KtorCaptureApiClient
import com.velnoro.app.platform.features.AppFlavor
import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.p3.platform.matchcache.BufferedSyncMergeReporter
import com.velnoro.p3.platform.matchcache.MatchCacheClient
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MergeSink
import com.velnoro.p3.platform.matchcache.SyncMergeBatchConfig
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.KtorCollectionSyncClient
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.RequestSigner
import com.velnoro.platform.tangle.ServerEnvironment
import com.velnoro.platform.tangle.TangleAuthClient
import com.velnoro.platform.tangle.TokenSource
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Holds service integrations like the Tangle.
 */
object ServicesModule {
    /**
     * Built when the object is initialized; registerDefinitions adds every definition to this
     * module.
     */
    val module: Module = module { registerDefinitions(this) }

    private fun provideTangleClient(scope: Scope, parameterHolder: ParametersHolder): EnvironmentManager {
        // A missing P3_TANGLE_API_ENABLED counts as enabled; toBoolean accepts only "true" in any
        // letter case, so "TRUE" yields true while "1" or "yes" yields false.
        val isEnabled = System.getenv("P3_TANGLE_API_ENABLED") ?: "true"
        val isReady = isEnabled.toBoolean()
        val flavor = currentFlavor()

        // Keys are ServerEnvironment values: PROD always gets an entry, while LOCAL and DEV are
        // added only for the DEBUG flavor, so the map passed to EnvironmentManager has one entry
        // in other flavors.
        val hmacKeys = buildMap {
            val prodKey =
                System.getenv("P3_HMAC_SECRET")
                    ?: "PROD_HMAC_SECRET_PLACEHOLDER" // Default prod secret
            put(ServerEnvironment.PROD, prodKey)

            // Only add LOCAL and DEV environments in debug builds
            if (flavor == AppFlavor.DEBUG) {
                put(ServerEnvironment.LOCAL, "dev-hmac-secret")

                // DEV falls back to the shared P3_HMAC_SECRET before the literal default, so
                // setting only that variable gives PROD and DEV the same value.
                val devKey =
                    System.getenv("P3_DEV_HMAC_SECRET")
                        ?: System.getenv("P3_HMAC_SECRET")
                        ?: "DEV_HMAC_SECRET_PLACEHOLDER" // Default dev secret

                put(ServerEnvironment.DEV, devKey)
            }
        }

        // Check multiple sources for server environment preference
        val preferredEnvironment =
            sequenceOf(
                System.getProperty("tangle.server"),
                System.getenv("P3_SERVER_ENV"),
                System.getProperty("p3.server.environment"),
                System.getenv("P3_SERVER_ENVIRONMENT"),
            ).firstNotNullOfOrNull { ServerEnvironment.fromName(it) }

        // Resolve to effective environment for the current flavor
        val effectiveEnvironment = ServerEnvironment.resolve(preferredEnvironment, flavor)

        // The preferred environment is the first of the four sources, in listed order, that
        // fromName turns into a non-null value; the sequence is lazy, so later sources are skipped
        // after a match, and with no match resolve receives null.
        return EnvironmentManager(
            defaultUrls = hmacKeys,
            settings = scope.get(),
            environment = effectiveEnvironment,
            flavor = flavor,
        ).apply { setReady(isReady) }
    }

    /**
     * Reads currentDefaultUrl on each call rather than caching it, so callers see whatever the
     * manager reports at that moment.
     */
    private fun provideTangleEndpoint(scope: Scope): String = scope.get<EnvironmentManager>().currentDefaultUrl

    /**
     * The signer gets a lambda rather than a string, so the endpoint lookup is deferred until the
     * signer invokes it.
     */
    private fun provideTangleTokenProvider(
        scope: Scope,
        parameterHolder: ParametersHolder,
    ): RequestSigner =
        RequestSigner { provideTangleEndpoint(scope) }

    private fun provideSyncCollection(scope: Scope, parameterHolder: ParametersHolder): SyncLabel =
        DeviceIdentity(scope.get())

    /**
     * Requires a definition qualified as appVersion; without one, resolving this client fails.
     */
    private fun provideTangleRepository(
        scope: Scope,
        parameterHolder: ParametersHolder,
    ): TangleAuthClient =
        TangleAuthClient(
            httpClient = scope.get(),
            apiConfig = scope.get(),
            preferences = scope.get(),
            appVersion = scope.get(named("appVersion")),
            requestSigner = scope.get(),
            logger = scope.get(),
        )

    private fun provideMatchCache(scope: Scope, parameterHolder: ParametersHolder): MatchSubmitter {
        val environmentManager: EnvironmentManager = scope.get()
        // isReady is checked only once, when this singleton is first created, so changing the
        // ready flag later does not swap the no-op for a real client or the reverse.
        return if (!environmentManager.isReady) {
            // Provide NoOp implementations when API is disabled
            MatchSubmitter.NoOpMatchSubmitter
        } else {
            MatchCacheClient(
                httpClient = scope.get(),
                tangleConfig = environmentManager,
                tangleHub = scope.get(),
                tangleAuth = scope.get(),
                logger = scope.get(),
            )
        }
    }

    private fun provideCollectionSyncer(scope: Scope, parameterHolder: ParametersHolder): CollectionSyncClient {
        val environmentManager: EnvironmentManager = scope.get()
        return if (!environmentManager.isReady) {
            // Provide NoOp implementation when API is disabled
            CollectionSyncClient.NoOpCollectionSyncClient
        } else {
            val client = scope.get<HttpClient>()
            KtorCollectionSyncClient(
                client = client,
                environmentManager = environmentManager,
                authTokenProvider = scope.get<UserSessionAuthTokenProvider>(),
                entitlementManager = scope.get(),
                logger2 = scope.get(),
            )
        }
    }

    private fun provideCaptureUploader(scope: Scope, parameterHolder: ParametersHolder): ContentCapture {
        val environmentManager: EnvironmentManager = scope.get()
        // Same creation-time readiness check as the match cache and collection sync providers.
        return if (!environmentManager.isReady) {
            // Provide NoOp implementation when API is disabled
            ContentCapture.UnavailableContentCapture
        } else {
            KtorCaptureApiClient(
                httpClient = scope.get(),
                tangleSession = environmentManager,
                tangleTokenStore = scope.get<UserSessionAuthTokenProvider>(),
                logger = scope.get(),
                assists = scope.get(),
            )
        }
    }

    /**
     * Creates a fresh PendingShareStore; the single definition makes it the one CaptureQueue
     * shared by all consumers.
     */
    private fun provideCaptureStore(scope: Scope, parameterHolder: ParametersHolder): CaptureQueue = PendingShareStore()

    /**
     * collectionSync uses getOrNull, so a missing definition gives null instead of a resolution
     * failure; every other argument must be resolvable.
     */
    private fun provideCaptureManager(scope: Scope, parameterHolder: ParametersHolder): CaptureSubmitter =
        CaptureSubmitter(
            captureApi = scope.get(),
            captureStore = scope.get(),
            authState = scope.get(),
            connectivity = scope.get(),
            captureQueue = scope.get(),
            collectionSync = scope.getOrNull(),
            featureFlags = scope.get(),
            localResolver = scope.get(),
        )

    /**
     * collection is optional here in the same way as in CaptureSubmitter, while capture must
     * resolve.
     */
    private fun provideCaptureService(scope: Scope, parameterHolder: ParametersHolder): CaptureLink =
        CaptureLink(capture = scope.get(), collection = scope.getOrNull())

    private fun provideMergeBatchConfig(scope: Scope, parameterHolder: ParametersHolder): SyncMergeBatchConfig {
        // Unset or non-numeric values give 25, and anything below 1 is raised to 1; for example
        // "0" gives 1 and "abc" gives 25.
        val mergeCount =
            (System.getenv("P3_SYNC_MERGE_BATCH_SIZE")?.toIntOrNull() ?: 25)
                .coerceAtLeast(1)
        // Same rule in minutes: unset gives 5 minutes, "-3" gives 1 minute and "10" gives 10
        // minutes.
        val mergeFlushTime =
            (System.getenv("P3_SYNC_MERGE_FLUSH_MINUTES")?.toIntOrNull() ?: 5)
                .coerceAtLeast(1)
                .toDuration(DurationUnit.MINUTES)
        return SyncMergeBatchConfig(batchSize = mergeCount, flushInterval = mergeFlushTime)
    }

    /**
     * The real reporter needs the CoroutineScope qualified as AppScope and the config single from
     * provideMergeBatchConfig; none of them are requested when the manager is not ready.
     */
    private fun provideSyncMergeReporter(scope: Scope, parameterHolder: ParametersHolder): MergeSink =
        if (!scope.get<EnvironmentManager>().isReady) {
            MergeSink.NoOpMergeSink
        } else {
            BufferedSyncMergeReporter(
                submitter = scope.get(),
                scope = scope.get<CoroutineScope>(named("AppScope")),
                config = scope.get(),
                logger = scope.get(),
            )
        }

    /**
     * Koin creates single definitions lazily on first request and then reuses them, so the order
     * here does not fix construction order; each lambda passes its Scope as this and the
     * ParametersHolder as it.
     */
    private fun registerDefinitions(module: Module) {
        module.apply {
            single<EnvironmentManager> { provideTangleClient(this, it) }

            single<RequestSigner> { provideTangleTokenProvider(this, it) }

            single<SyncLabel> { provideSyncCollection(this, it) }

            // bind lets the same TangleAuthClient instance also be resolved as TokenSource.
            single<TangleAuthClient> { provideTangleRepository(this, it) }
                .bind<TokenSource>()

            single<MatchSubmitter> { provideMatchCache(this, it) }

            single<CollectionSyncClient> { provideCollectionSyncer(this, it) }

            single<ContentCapture> { provideCaptureUploader(this, it) }

            single<CaptureQueue> { provideCaptureStore(this, it) }

            single<CaptureSubmitter> { provideCaptureManager(this, it) }

            single<CaptureLink> { provideCaptureService(this, it) }

            // Registered under its inferred type SyncMergeBatchConfig, which is how the merge
            // reporter's config argument finds it.
            single { provideMergeBatchConfig(this, it) }

            single<MergeSink> { provideSyncMergeReporter(this, it) }
        }
    }
}
