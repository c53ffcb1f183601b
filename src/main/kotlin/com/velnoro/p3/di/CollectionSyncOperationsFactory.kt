/*
 * Koin factory function that gathers the capture operations and ten DAOs from the scope and hands
 * them to CollectionSyncer as named arguments. The capture operations type is the same one
 * CollectionCaptureSyncFactory requests, so the planner and the syncer share one object whenever
 * that definition yields a single instance.
 */
package com.velnoro.p3.di

import com.velnoro.domain.sync.collection.CollectionSyncer
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds CollectionSyncer from eleven scope lookups. Resolution happens inside invoke, so a
 * missing definition surfaces only when a CollectionSyncer is first requested, not when the module
 * loads.
 */
internal class CollectionSyncOperationsFactory : Function2<Scope, ParametersHolder, CollectionSyncer> {
    /**
     * Kotlin evaluates the named arguments in the order written, so when resolution fails, the
     * error names the first unregistered type in this list. The parameters holder is never read,
     * so values passed where a CollectionSyncer is requested have no effect on the result.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): CollectionSyncer =
        CollectionSyncer(
            captureOperations = scope.get<CollectionSyncCaptureOperations>(),
            sourceInstanceDao = scope.get<SourceInstanceDao>(),
            libraryFolderDao = scope.get<LibraryFolderDao>(),
            tagDao = scope.get<TagDao>(),
            sourceTrackTagDao = scope.get<SourceTrackTagDao>(),
            sourceTrackPlaylistPositionDao = scope.get<SourceTrackPlaylistPositionDao>(),
            snapshotDao = scope.get<SnapshotDao>(),
            sourceTrackDao = scope.get<SourceTrackDao>(),
            sourceInstanceDefaultTagDao = scope.get<SourceInstanceDefaultTagDao>(),
            albumSourceDao = scope.get<AlbumSourceDao>(),
            syncMetaDao = scope.get<SyncMetaDao>(),
        )
}
