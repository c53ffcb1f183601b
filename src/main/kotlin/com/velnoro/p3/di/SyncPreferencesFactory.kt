/*
 * Creates a SyncedSourcesStore for Koin and passes the scope's PreferencesDao as its only
 * constructor argument.
 */
package com.velnoro.p3.di

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.data.sync.SyncedSourcesStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SyncPreferencesFactory : Function2<Scope, ParametersHolder, SyncedSourcesStore> {
    /**
     * The DAO is passed by position; the parameters holder is ignored, and each call builds a new
     * store.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncedSourcesStore =
        SyncedSourcesStore(scope.get<PreferencesDao>())
}
