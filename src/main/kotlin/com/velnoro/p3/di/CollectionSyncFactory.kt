/*
 * Two Koin definition functions build sync collaborators from a scope: one builds the collection
 * sync debugger, the other the track merger. Each resolves every constructor argument with
 * scope.get, so every dependency must already be declared in the same Koin graph, or creating the
 * instance fails.
 */
package com.velnoro.p3.di

import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.domain.sync.collection.CollectionSyncDebugger
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.domain.sync.collection.TrackSyncMerger
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.domain.PreferencesRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CollectionSyncFactory : (Scope, ParametersHolder) -> CollectionSyncDebugger {
    fun create(scope: Scope, holder: ParametersHolder): CollectionSyncDebugger {
        // Both arguments are looked up by the types inferred from the debugger's constructor
        // parameters, so which definition each one receives follows that constructor's signature.
        return CollectionSyncDebugger(scope.get(), scope.get())
    }

    /**
     * invoke only forwards to create, so an instance can be handed to Koin as a definition lambda
     * while create stays callable directly.
     */
    override fun invoke(scope: Scope, holder: ParametersHolder): CollectionSyncDebugger = create(scope, holder)
}

internal class CollectionSyncMergerFactory : Function2<Scope, ParametersHolder, TrackSyncMerger> {
    /**
     * Named arguments with explicit type parameters tie each DAO and service to its constructor
     * slot, so a reordered constructor cannot quietly receive dependencies in the wrong positions.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrackSyncMerger =
        TrackSyncMerger(
            trackDao = scope.get<TrackDao>(),
            trackArtistDao = scope.get<TrackArtistDao>(),
            trackAlbumDao = scope.get<TrackAlbumDao>(),
            sourceTrackDao = scope.get<SourceTrackDao>(),
            entityAliasDao = scope.get<EntityAliasDao>(),
            mergeSuggestionDao = scope.get<MergeSuggestionDao>(),
            syncPayloadSender = scope.get<CollectionMutationRecorder>(),
            preferencesRepository = scope.get<PreferencesRepository>(),
            mergeEngine = scope.get<DuplicateMerger>(),
        )
}
