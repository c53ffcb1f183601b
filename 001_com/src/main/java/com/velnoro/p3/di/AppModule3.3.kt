package com.velnoro.p3.di

import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.getAlbumMergeSuggestionDao
import com.velnoro.p3.data.room.getPostMigrationDao
import com.velnoro.p3.data.room.getSnapshotDao
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.EntityStore
import com.velnoro.data.sync.GatedDispatch
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.data.sync.SourceInstanceCleaner
import com.velnoro.data.sync.SyncKeyManager
import com.velnoro.app.domain.capture.CaptureRepository
import com.velnoro.app.domain.capture.CaptureUnsubmittedPostReconciler
import com.velnoro.app.domain.capture.SearchQueryState
import com.velnoro.domain.merge.StringSetStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Every entry is a single, so each type is built once per Koin container on first request and then
 * shared. Declaration order within the module therefore does not matter.
 */
val appModule = module {

    // ========== Capture unsubmitted-post reconciliation ==========

    // The last dependency is optional; the remaining constructor arguments keep their defaults.
    single { CaptureUnsubmittedPostReconciler(get(), get(), get(), get(), get(), getOrNull()) }

    // ========== Capture Engine ==========
    single {
        CaptureRepository(
            postDao = get(),
            parseDao = get(),
            extractionDao = get(),
            extractionStateDao = get(),
            trackDao = get(),
            mutationRecorder = get(),
            contentCapture = get()
        )
    }

    single { SearchQueryState() }

    // ========== Preference dispatch ==========
    // The gate runs on the capture dispatcher; the roaming preference syncer on the capture scope.
    single {
        // The qualifier strings must match the names under which the dispatcher and scope are
        // declared. An unqualified get<CoroutineDispatcher>() would resolve a different definition
        // or none.
        GatedDispatch(
            dispatcher = get<CoroutineDispatcher>(named("CaptureDispatcher")),
            mutationRecorder = get()
        )
    }
    // Registered only under the PreferenceSyncer interface. Asking Koin for RemotePreferenceSyncer
    // by its concrete type will not find this definition.
    single<RoamingPreferenceCatalog.PreferenceSyncer> {
        RoamingPreferenceCatalog.RemotePreferenceSyncer(
            scope = get<CoroutineScope>(named("CaptureScope")),
            mutationRecorder = get()
        )
    }

    // ========== Sync Key Manager ==========
    single<StringSetStore> {
        // Registered only as StringSetStore, so callers must request that type.
        // get<SyncKeyManager>() has no matching definition here.
        SyncKeyManager(
            preferencesRepository = get(),
            sourceInstanceDao = get(),
            syncKeyDeriver = get()
        )
    }

    // ========== Cross-source entity capture (used by BackupSync) ==========
    single {
        // The snapshot DAO comes from getSnapshotDao applied to an injected dependency, not from a
        // direct lookup by type. The same call repeats in each single that needs it.
        CollectionSyncCaptureOperations(
            trackDao = get(),
            sourceInstanceDao = get(),
            snapshotDao = getSnapshotDao(get()),
            sourceTrackDao = get(),
            tagDao = get(),
            sourceTrackTagDao = get(),
            sourcePlaylistPositionDao = get(),
            linkGroupDao = get(),
            albumDao = get(),
            albumSourceDao = get(),
            trackAlbumDao = get(),
            artistDao = get(),
            trackArtistDao = get(),
            genreDao = get(),
            trackGenreDao = get(),
            entityMetadataDao = get(),
            imageDao = get(),
            savedFilterDao = get(),
            sourceInstanceDefaultTagDao = get(),
            preferencesRepository = get(),
            mutationRecorder = get(),
            gatedDispatch = get()
        )
    }

    // ========== Source Instance Cleaner ==========
    single {
        SourceInstanceCleaner(
            syncMetaDao = get(),
            sourceInstanceDao = get(),
            sourceTrackDao = get(),
            sourceTrackTagDao = get(),
            sourcePlaylistPositionDao = get(),
            tagDao = get(),
            snapshotDao = getSnapshotDao(get()),
            libraryFolderDao = get(),
            sourceInstanceDefaultTagDao = get(),
            albumSourceDao = get(),
            albumDao = get(),
            trackDao = get(),
            visibilityOverrideDao = get()
        )
    }

    // ========== Collection Backup Sync ==========
    single {
        CollectionBackupSync(
            captureOperations = get(),
            sourceInstanceDao = get(),
            snapshotDao = getSnapshotDao(get()),
            trackDao = get(),
            sourceTrackDao = get(),
            tagDao = get(),
            sourceTrackTagDao = get(),
            sourcePlaylistPositionDao = get(),
            linkGroupDao = get(),
            albumDao = get(),
            albumSourceDao = get(),
            trackAlbumDao = get(),
            artistDao = get(),
            trackArtistDao = get(),
            genreDao = get(),
            trackGenreDao = get(),
            imageDao = get(),
            libraryFolderDao = get(),
            savedFilterDao = get(),
            sourceInstanceDefaultTagDao = get(),
            visibilityOverrideDao = get(),
            capturePostDao = get(),
            captureExtractionStateDao = get(),
            trackSplitPairDao = get(),
            preferencesDao = get(),
            preferencesRepository = get(),
            collectionDirtyDao = get()
        )
    }

    // ========== Canonical Entity Store ==========
    single {
        // The urlResolver uses getOrNull, so a missing definition yields null instead of failing
        // resolution. All other arguments use get() and fail if their definition is absent.
        // Resolving this store also creates the SourceInstanceCleaner single, if it is not created
        // yet.
        EntityStore(
            trackDao = get(),
            sourceInstanceDao = get(),
            snapshotDao = getSnapshotDao(get()),
            sourceTrackDao = get(),
            tagDao = get(),
            sourceTrackTagDao = get(),
            sourcePlaylistPositionDao = get(),
            linkGroupDao = get(),
            albumDao = get(),
            albumSourceDao = get(),
            trackAlbumDao = get(),
            artistDao = get(),
            trackArtistDao = get(),
            genreDao = get(),
            trackGenreDao = get(),
            metadataDao = get(),
            imageDao = get(),
            libraryFolderDao = get(),
            savedFilterDao = get(),
            sourceInstanceDefaultTagDao = get(),
            entityAliasDao = get(),
            capturePostDao = get(),
            capturePostParseDao = get(),
            captureExtractionDao = get(),
            captureExtractionStateDao = get(),
            captureMatchHintDao = get(),
            trackSplitPairDao = get(),
            preferencesRepository = get(),
            trackSyncMerger = get(),
            sourceInstanceCleaner = get(),
            syncMetaDao = get(),
            visibilityOverrideDao = get(),
            sourceChangeNotifier = get(),
            sourceVisibilityWriter = get(),
            syncLabel = get(),
            urlResolver = getOrNull()
        )
    }

    // ========== Post-Migration DAO ==========
    single {
        // The type argument fixes the lookup to AppDatabase. The returned DAO is then cached as
        // its own single.
        getPostMigrationDao(get<AppDatabase>())
    }

    // ========== Album Merge Suggestion DAO ==========
    single {
        getAlbumMergeSuggestionDao(get<AppDatabase>())
    }
}
