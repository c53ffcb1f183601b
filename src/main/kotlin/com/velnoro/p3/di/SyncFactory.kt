/*
 * Koin definition function that builds a ResolutionRegistry without consulting the scope; how
 * often a new one is made depends on its registration.
 */
package com.velnoro.p3.di

import com.velnoro.app.domain.sync.ResolutionRegistry
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SyncFactory : (Scope, ParametersHolder) -> ResolutionRegistry {
    fun create(scope: Scope, holder: ParametersHolder): ResolutionRegistry {
        return ResolutionRegistry()
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): ResolutionRegistry = create(scope, holder)
}
