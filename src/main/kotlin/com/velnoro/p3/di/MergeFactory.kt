/*
 * Koin definition function that builds a PlaylistMerger from one scope-resolved dependency; invoke
 * forwards to create so Koin can call it directly.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.sync.merge.PlaylistMerger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MergeFactory : (Scope, ParametersHolder) -> PlaylistMerger {
    fun create(scope: Scope, holder: ParametersHolder): PlaylistMerger {
        return PlaylistMerger(scope.get())
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): PlaylistMerger = create(scope, holder)
}
