/*
 * Koin definition function for BpmKeyEnricher; its two constructor arguments are resolved from the
 * scope by the parameter types inferred at the call.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.sync.enrichment.BpmKeyEnricher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MatchCacheSyncFactory : (Scope, ParametersHolder) -> BpmKeyEnricher {
    fun create(scope: Scope, holder: ParametersHolder): BpmKeyEnricher {
        return BpmKeyEnricher(scope.get(),scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): BpmKeyEnricher = create(scope, holder)
}
