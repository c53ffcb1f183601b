/*
 * Assembles a SyncSizeEstimator for Koin from three dependencies resolved from the scope:
 * SyncMetaDao, SourceInstanceDao and PreferencesRepository.
 */
package com.velnoro.p3.di

import com.velnoro.data.sync.SyncSizeEstimator
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.domain.PreferencesRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SyncMetaStoreFactory : Function2<Scope, ParametersHolder, SyncSizeEstimator> {
    /**
     * The three lookups run in the order written, so a failing lookup stops construction and skips
     * the later ones; the ParametersHolder goes unused.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncSizeEstimator =
        SyncSizeEstimator(
            syncMetaDao = scope.get<SyncMetaDao>(),
            sourceInstanceDao = scope.get<SourceInstanceDao>(),
            preferencesRepository = scope.get<PreferencesRepository>(),
        )
}
