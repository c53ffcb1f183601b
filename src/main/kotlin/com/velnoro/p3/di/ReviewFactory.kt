/*
 * Koin definition function for IgnoredSyncChangeStore, built from one dependency resolved by type
 * from the scope; invoke forwards to create.
 */
package com.velnoro.p3.di

import com.velnoro.domain.sync.review.IgnoredSyncChangeStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ReviewFactory : (Scope, ParametersHolder) -> IgnoredSyncChangeStore {
    fun create(scope: Scope, holder: ParametersHolder): IgnoredSyncChangeStore {
        return IgnoredSyncChangeStore(scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): IgnoredSyncChangeStore = create(scope, holder)
}
