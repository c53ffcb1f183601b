package com.velnoro.p3.di

import com.velnoro.data.sync.CollectionMutationRecorder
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

/**
 * Assembles TrackSyncMerger from nine scope lookups. All of them are resolved when invoke runs, so
 * each type must already be registered, or Koin throws at that point.
 */
internal class CollectionSyncFactory : Function2<Scope, ParametersHolder, TrackSyncMerger> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrackSyncMerger =
        TrackSyncMerger(
            trackDao = scope.get<TrackDao>(),
            trackArtistDao = scope.get<TrackArtistDao>(),
            trackAlbumDao = scope.get<TrackAlbumDao>(),
            sourceTrackDao = scope.get<SourceTrackDao>(),
            entityAliasDao = scope.get<EntityAliasDao>(),
            mergeSuggestionDao = scope.get<MergeSuggestionDao>(),
            mergeSuggestionRecorder = scope.get<CollectionMutationRecorder>(),
            preferencesRepository = scope.get<PreferencesRepository>(),
            duplicateMerger = scope.get<DuplicateMerger>(),
        )
}
