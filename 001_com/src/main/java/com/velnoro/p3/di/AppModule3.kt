package com.velnoro.p3.di

import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.data.room.TangleRepositoryFacade
import com.velnoro.p3.data.room.components.RoomDataChanges
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MergeSink
import com.velnoro.p3.platform.matchcache.UnifiedObservationSubmitter

import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module for the repositories and the data-change observer.
 *
 * ## What gets registered here
 *
 * **`TopicObserver`** — bean that broadcasts data changes to observing
 * repositories.
 *
 * **`TrackRepository`** — binding to [TangleRepositoryFacade], the
 * Room-backed implementation.
 */
object AppModule3 {

    /**
     * Definition order here does not matter to Koin. Every unqualified get() must be supplied by a
     * module loaded alongside this one.
     */
    val module = module {
        // Data-change broadcast, running on the application-wide "AppScope" coroutine scope.
        single<TopicObserver> {
            // Registered as a single, so every consumer shares one broadcaster. The "AppScope"
            // qualifier must match the name the scope was registered under, or resolution fails.
            RoomDataChanges(
                get(),
                get(qualifier = named("AppScope")),
            )
        }

        // TrackRepository binding.
        single<TrackRepository> {
            // Built once, on first request for TrackRepository, when every get() below is
            // resolved. Any unresolved required dependency fails at that point, not at startup.
            // The three optional collaborators use runCatching, so any failure while resolving
            // them (a missing definition or an exception while building one) gives the no-op or
            // null instead. topicObserver resolves the single above, so this repository publishes
            // through the same broadcaster that observers use.
            TangleRepositoryFacade(
                database = get(),
                trackDao = get(),
                imageDao = get(),
                artistDao = get(),
                trackArtistDao = get(),
                genreDao = get(),
                trackGenreDao = get(),
                tagDao = get(),
                entityMetadataDao = get(),
                albumDao = get(),
                trackAlbumDao = get(),
                albumSourceDao = get(),
                tagUsageStatsDao = get(),
                trackColorDao = get(),
                sourceInstanceDao = get(),
                linkGroupDao = get(),
                mergeSuggestionDao = get(),
                sourceTrackDao = get(),
                sourceTrackTagDao = get(),
                sourceTrackPlaylistPositionDao = get(),
                libraryFolderDao = get(),
                logger = get(),
                analyticsTracker = get(),
                // Falls back to the no-op submitter when no MatchSubmitter can be resolved.
                matchSubmitter = runCatching { get<MatchSubmitter>() }.getOrElse { MatchSubmitter.NoOpMatchSubmitter },
                // Falls back to the no-op sink when no MergeSink can be resolved.
                mergeSink = runCatching { get<MergeSink>() }.getOrElse { MergeSink.NoOpMergeSink },
                metadataObservationSubmitter = get(),
                filterResultCache = get(),
                cutoverCoordinator = get(),
                collectionMutationRecorder = get(),
                gatedDispatch = get(),
                sourceChangeNotifier = get(),
                savedFilterDao = get(),
                sourceInstanceDefaultTagDao = get(),
                preferencesRepository = get(),
                topicObserver = get(),
                // Optional: null when no UnifiedObservationSubmitter can be resolved.
                unifiedObservationSubmitter = runCatching { get<UnifiedObservationSubmitter>() }.getOrNull(),
            )
        }
    }
}
