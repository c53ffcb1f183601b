/*
 * Builds a SourceTrackLookup for Koin from a SourceTrackDao resolved from the scope it is given.
 */
package com.velnoro.p3.di

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.platform.matchcache.SourceTrackLookup
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class MatchCacheFactory : Function2<Scope, ParametersHolder, SourceTrackLookup> {
    /**
     * Parameters passed by the caller are not read, so the result depends only on the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SourceTrackLookup =
        SourceTrackLookup(trackDao = scope.get<SourceTrackDao>())
}
