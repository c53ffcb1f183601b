/*
 * Koin factory function that resolves three DAOs and the capture operations from the given scope
 * and passes them by name to the CollectionSyncPlanner constructor.
 */
package com.velnoro.p3.di

import com.velnoro.domain.sync.collection.CollectionSyncPlanner
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds CollectionSyncPlanner. CollectionSyncOperationsFactory also requests
 * CollectionSyncCaptureOperations, so both builders depend on that one definition being
 * registered.
 */
internal class CollectionCaptureSyncFactory : Function2<Scope, ParametersHolder, CollectionSyncPlanner> {
    /**
     * Each call builds a new planner from the scope passed in and never reads parameters; if any
     * lookup fails, scope.get throws and no planner is returned.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): CollectionSyncPlanner =
        CollectionSyncPlanner(
            sourceInstanceDao = scope.get<SourceInstanceDao>(),
            sourceTrackDao = scope.get<SourceTrackDao>(),
            syncMetaDao = scope.get<SyncMetaDao>(),
            captureOps = scope.get<CollectionSyncCaptureOperations>(),
        )
}
