/*
 * Produces a LibraryPreferencesAdapter for Koin, backed by the PreferencesDao resolved from the
 * given scope.
 */
package com.velnoro.p3.di

import com.velnoro.app.data.preferences.LibraryPreferencesAdapter
import com.velnoro.app.data.preferences.PreferencesDao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PreferencesBackendFactory : Function2<Scope, ParametersHolder, LibraryPreferencesAdapter> {
    /**
     * The ParametersHolder is never read, and a new adapter is constructed on each call.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): LibraryPreferencesAdapter =
        LibraryPreferencesAdapter(dao = scope.get<PreferencesDao>())
}
