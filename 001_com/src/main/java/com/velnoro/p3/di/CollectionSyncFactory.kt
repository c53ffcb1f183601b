package com.velnoro.p3.di

import com.velnoro.domain.sync.collection.CollectionSyncDebugger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CollectionSyncFactory : (Scope, ParametersHolder) -> CollectionSyncDebugger {
    fun create(scope: Scope, holder: ParametersHolder): CollectionSyncDebugger {
        // Both arguments are resolved from the scope by the types the constructor declares.
        return CollectionSyncDebugger(scope.get(), scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): CollectionSyncDebugger = create(scope, holder)
}
