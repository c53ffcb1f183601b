/*
 * Koin definition function for CoverArtEnricher; both constructor arguments are resolved from the
 * scope by the types inferred from its parameters.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.sync.enrichment.CoverArtEnricher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SpotifySyncFactory : (Scope, ParametersHolder) -> CoverArtEnricher {
    fun create(scope: Scope, holder: ParametersHolder): CoverArtEnricher {
        return CoverArtEnricher(scope.get(),scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): CoverArtEnricher = create(scope, holder)
}
