/*
 * Builds a SyncKeyDeriver for Koin around the PreferencesRepository resolved from the given scope.
 */
package com.velnoro.p3.di

import com.velnoro.data.sync.SyncKeyDeriver
import com.velnoro.p3.domain.PreferencesRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SyncRepositoryFactory : Function2<Scope, ParametersHolder, SyncKeyDeriver> {
    /**
     * Ignores the caller's parameters, and each call constructs a new deriver bound to that
     * repository.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncKeyDeriver =
        SyncKeyDeriver(preferences = scope.get<PreferencesRepository>())
}
