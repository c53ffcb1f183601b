/*
 * Koin definition function that builds a SourceKeyStore, resolving its one constructor dependency
 * from the scope by type; invoke forwards to create.
 */
package com.velnoro.p3.di

import com.velnoro.app.domain.sync.SourceKeyStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PreferencesSyncFactory : (Scope, ParametersHolder) -> SourceKeyStore {
    fun create(scope: Scope, holder: ParametersHolder): SourceKeyStore {
        return SourceKeyStore(scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): SourceKeyStore = create(scope, holder)
}
