/*
 * Supplies Koin with RebaselineLocalEdits backed by the SyncRebaselineLocalEditDao from the
 * resolving scope.
 */
package com.velnoro.p3.di

import com.velnoro.data.sync.RebaselineLocalEdits
import com.velnoro.p3.data.room.daos.SyncRebaselineLocalEditDao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class RebaselineLocalEditStoreFactory : Function2<Scope, ParametersHolder, RebaselineLocalEdits> {
    /**
     * Parameters are not consulted, and each invocation constructs a separate
     * RebaselineLocalEdits.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): RebaselineLocalEdits =
        RebaselineLocalEdits(dao = scope.get<SyncRebaselineLocalEditDao>())
}
