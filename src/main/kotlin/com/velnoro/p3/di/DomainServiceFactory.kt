/*
 * Builds a PagedPlaylistTracks for Koin, taking its TrackRepository from the calling scope.
 */
package com.velnoro.p3.di

import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.paging.PagedPlaylistTracks
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class DomainServiceRegistryFactory : Function2<Scope, ParametersHolder, PagedPlaylistTracks> {
    /**
     * The parameters holder is ignored, and each call constructs a new instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): PagedPlaylistTracks =
        PagedPlaylistTracks(repository = scope.get<TrackRepository>())
}
