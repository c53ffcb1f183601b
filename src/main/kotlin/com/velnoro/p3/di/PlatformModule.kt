/*
 * Builds a Koin module that binds DemoFlagStore to a single TangleFeatureFlags instance, created
 * in registerPlatformFeatures from the HTTP client, the "AppScope" coroutine scope, the
 * environment manager, auth state and preferences. Session state and install id are passed as
 * lambdas, so they are read when called rather than when the instance is built.
 */
@file:JvmName("PlatformModuleDefinitions")

package com.velnoro.p3.di

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.billing.DistributionChannelResolver
import com.velnoro.app.platform.features.DemoFlagStore
import com.velnoro.app.platform.features.TangleFeatureFlags
import com.velnoro.platform.tangle.EnvironmentManager
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

private val platformModule = module {
    registerPlatformFeatures(this)
}

fun getPlatformModule(): Module = platformModule

/**
 * Resolves PreferencesRepository on each call and returns its installId, so callers get whatever
 * value the repository holds at that moment.
 */
private fun Scope.getPreferenceValue(): String = get<PreferencesRepository>().installId()

private fun registerPlatformFeatures(module: Module) {
    module.single<DemoFlagStore> {
        val authStateService = get<AuthStateService>()
        val httpClient = get<HttpClient>()
        val appScope = get<CoroutineScope>(named("AppScope"))
        val environmentManager = get<EnvironmentManager>()
        // Reads state.value at call time, so the flag store sees the current session, while
        // authStateFlow hands over the same flow for observing changes.
        val authState = { authStateService.state.value }
        val authStateFlow = authStateService.state
        val installIdProvider = { getPreferenceValue() }

        // clientName is resolved once, when this singleton is first built.
        TangleFeatureFlags(
            httpClient = httpClient,
            scope = appScope,
            tangleClient = environmentManager,
            sessionProvider = authState,
            sessionFlow = authStateFlow,
            installIdProvider = installIdProvider,
            preferences = get<PreferencesRepository>(),
            appVersion = get<String>(named("appVersion")),
            clientName = DistributionChannelResolver.resolve().platformName(),
            logger = get<Logger2>(),
        )
    }
}
