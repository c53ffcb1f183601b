/*
 * Supplies Koin with a ClientInstanceIdLoader whose ObservationClientStateDao comes from the
 * resolving scope.
 */
package com.velnoro.p3.di

import com.velnoro.p3.data.room.daos.ObservationClientStateDao
import com.velnoro.p3.platform.matchcache.ClientInstanceIdLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class MatchCacheStateFactory : Function2<Scope, ParametersHolder, ClientInstanceIdLoader> {
    /**
     * Each invocation builds a new loader and leaves the parameters holder unused; Koin's get
     * throws if the scope cannot resolve the DAO.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ClientInstanceIdLoader =
        ClientInstanceIdLoader(observationClientStateDao = scope.get<ObservationClientStateDao>())
}
