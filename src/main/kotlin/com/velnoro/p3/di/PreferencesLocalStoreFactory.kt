/*
 * Creates a ColumnLayoutStore for Koin on top of the scope's PreferencesDao.
 */
package com.velnoro.p3.di

import com.velnoro.app.data.preferences.ColumnLayoutStore
import com.velnoro.app.data.preferences.PreferencesDao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PreferencesLocalStoreFactory : Function2<Scope, ParametersHolder, ColumnLayoutStore> {
    /**
     * Ignores the parameters holder and constructs a new store each time it is invoked.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ColumnLayoutStore =
        ColumnLayoutStore(dao = scope.get<PreferencesDao>())
}
