/*
 * Registers twenty-six definition factories as Koin singletons, so one module can be included
 * wherever these types are needed. Each factory object is itself the definition: Koin calls its
 * invoke with the resolving scope and parameters, and the factory pulls its own dependencies from
 * that scope.
 */
package com.velnoro.p3.di

import org.koin.core.module.Module
import org.koin.dsl.module

/** Registers the definition factories of this package. */
object SharedModule {
    val module: Module = module {
        // single binds each definition under the return type of the factory's invoke and keeps the
        // first instance built, so a factory's lookups run once, on the first request, and fail at
        // that moment if a dependency is missing.
        single(definition = CollectionCaptureSyncFactory())
        single(definition = CollectionSyncFactory())
        single(definition = CollectionSyncMergerFactory())
        single(definition = CollectionSyncOperationsFactory())
        single(definition = CollectionUpdaterFactory())
        single(definition = DomainServiceRegistryFactory())
        single(definition = MatchCacheFactory())
        single(definition = MatchCacheStateFactory())
        single(definition = MatchCacheSyncFactory())
        single(definition = MergeFactory())
        single(definition = MergeSuggestionReviewStoreFactory())
        single(definition = PreferencesBackendFactory())
        single(definition = PreferencesLocalStoreFactory())
        single(definition = PreferencesStoreFactory())
        single(definition = PreferencesSyncFactory())
        single(definition = RebaselineLocalEditStoreFactory())
        single(definition = ReviewFactory())
        single(definition = SourceChangeNotifierFactory())
        single(definition = SourceVisibilityWriterFactory())
        single(definition = SpotifySyncFactory())
        single(definition = SyncCoordinatorFactory())
        single(definition = SyncFactory())
        single(definition = SyncMetaStoreFactory())
        single(definition = SyncPreferencesFactory())
        single(definition = SyncRepositoryFactory())
        single(definition = SyncTaskFactory())
    }
}
