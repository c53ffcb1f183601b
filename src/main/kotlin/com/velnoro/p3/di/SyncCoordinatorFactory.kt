/*
 * Koin definition function for RecordMerger; all five constructor arguments come from scope.get by
 * inferred type, so each must be declared in the graph.
 */
package com.velnoro.p3.di

import com.velnoro.domain.sync.collection.RecordMerger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SyncCoordinatorFactory : (Scope, ParametersHolder) -> RecordMerger {
    fun create(scope: Scope, holder: ParametersHolder): RecordMerger {
        return RecordMerger(scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): RecordMerger = create(scope, holder)
}
