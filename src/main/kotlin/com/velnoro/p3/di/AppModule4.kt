/*
 * Registers feature flag components and the store demo purchase tracker as Koin singletons.
 * declareDefinitions binds each private factory to the type callers resolve it by, and every
 * factory pulls its dependencies from the resolving scope, several sharing the instance qualified
 * as AppScope.
 */
package com.velnoro.p3.di

import com.velnoro.app.platform.features.DemoFeatureFlags
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.app.platform.features.DevOptionsFlagStore
import com.velnoro.app.platform.features.FeatureFlagRepository
import com.velnoro.app.platform.features.FeatureManager
import com.velnoro.app.platform.features.FeatureOverrideStore
import com.velnoro.app.platform.features.FeatureStore
import com.velnoro.app.platform.features.OverrideSettingsBinder
import com.velnoro.app.platform.features.SauceStateHolder
import com.velnoro.p3.domain.storedemo.DemoPurchaseTracker
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Koin definitions for the feature flag components and the store demo purchase tracker.
 */
object AppModule4 {
    val module: Module = module { declareDefinitions(this) }

    private fun createFeatureState(scope: Scope, params: ParametersHolder): DevOptionsFlagStore =
        DevOptionsFlagStore().apply {
            // The binder is handed the new store as its flagStore before the store is returned;
            // the binder object itself is not kept here.
            OverrideSettingsBinder(
                settings = scope.get(),
                flagStore = this,
                scope = scope.get(named("AppScope")),
            )
        }

    private fun createStoreDemoRepository(scope: Scope, params: ParametersHolder): DemoPurchaseTracker =
        DemoPurchaseTracker(scope.get())

    /**
     * Built as SauceStateHolder but registered only as DemoFeatureFlags, so Koin resolves it only
     * by that type.
     */
    private fun createFeatureRepository(scope: Scope, params: ParametersHolder): DemoFeatureFlags =
        SauceStateHolder(
            tagRepository = scope.get(),
            scope = scope.get(named("AppScope")),
        )

    private fun createPreferenceSource(scope: Scope, params: ParametersHolder): FeatureStore =
        FeatureOverrideStore(scope.get())

    private fun createFeatureMonitor(scope: Scope, params: ParametersHolder): FeatureManager =
        FeatureManager(
            flagSource = scope.get(),
            store = scope.get(),
            scope = scope.get(named("AppScope")),
        )

    /**
     * Same pattern: the FeatureFlagRepository is reachable only through DevOptionsFlagStateSource,
     * and its four unqualified get calls are each resolved by the matching constructor parameter
     * type.
     */
    private fun createFeatureManager(scope: Scope, params: ParametersHolder): DevOptionsFlagStateSource =
        FeatureFlagRepository(
            dataSource = scope.get(),
            remoteConfig = scope.get(),
            localFlags = scope.get(),
            overrideFlags = scope.get(),
            scope = scope.get(named("AppScope")),
        )


    private fun declareDefinitions(module: Module) {
        with(module) {
            // single creates each instance lazily on first request and reuses it after that, so
            // the order of these lines does not decide construction order; each lambda forwards
            // the caller's ParametersHolder.
            single<DevOptionsFlagStore> { createFeatureState(this, it) }
            single<DemoPurchaseTracker> { createStoreDemoRepository(this, it) }
            single<DemoFeatureFlags> { createFeatureRepository(this, it) }
            single<FeatureStore> { createPreferenceSource(this, it) }
            single<FeatureManager> { createFeatureMonitor(this, it) }
            single<DevOptionsFlagStateSource> { createFeatureManager(this, it) }
        }
    }
}
