/*
 * Koin definition function that builds a CollectionSyncCursor, resolving its single constructor
 * dependency from the scope by inferred type; invoke forwards to create.
 */
package com.velnoro.p3.di

import com.velnoro.domain.sync.collection.CollectionSyncCursor
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CollectionUpdaterFactory : (Scope, ParametersHolder) -> CollectionSyncCursor {
    fun create(scope: Scope, holder: ParametersHolder): CollectionSyncCursor {
        return CollectionSyncCursor(scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): CollectionSyncCursor = create(scope, holder)
}
