/*
 * Koin definition function for TrackMetadataEnricher; its two constructor arguments are resolved
 * from the scope by the types inferred from its parameters.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.sync.enrichment.TrackMetadataEnricher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SyncTaskFactory : (Scope, ParametersHolder) -> TrackMetadataEnricher {
    fun create(scope: Scope, holder: ParametersHolder): TrackMetadataEnricher {
        return TrackMetadataEnricher(scope.get(), scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): TrackMetadataEnricher = create(scope, holder)
}
