/*
 * Builds an AnalyticsResetMigration for Koin from two dependencies resolved from the scope, the
 * PreferencesDao and the PreferencesRepository.
 */
package com.velnoro.p3.di

import com.velnoro.app.data.preferences.AnalyticsResetMigration
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.p3.domain.PreferencesRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PreferencesStoreFactory : Function2<Scope, ParametersHolder, AnalyticsResetMigration> {
    /**
     * Both dependencies are resolved from the same scope in the order written, before the
     * constructor runs; the parameters holder is unused.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AnalyticsResetMigration =
        AnalyticsResetMigration(
            dao = scope.get<PreferencesDao>(),
            preferencesRepository = scope.get<PreferencesRepository>(),
        )
}
