/*
 * Registers two Koin singletons for background analysis: a track analysis coordinator and an
 * analysis reporter. Both draw on the scope qualified "AppScope", and the reporter is built
 * eagerly while the coordinator waits for first lookup.
 */
package com.velnoro.p3.di

import com.velnoro.p3.data.room.BackgroundWrites
import com.velnoro.p3.domain.analysis.AnalysisReporter
import com.velnoro.p3.domain.analysis.AudioAnalyzer
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisCoordinator
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.domain.playback.cache.PlaybackEngine
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmitter
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * DI module for background audio analysis.
 *
 * Provides:
 * - Analysis coordinator — runs on a scope derived from the app scope plus [BackgroundWrites]
 * - Analysis reporter — created at start
 */
val analysisModule =
    module {
        // The coordinator's scope combines the app scope's context with BackgroundWrites; with
        // "+", elements of BackgroundWrites replace same-key elements, and any Job in the app
        // context is kept, so cancelling the app scope also cancels coordinator work.
        single<TrackAudioAnalysisCoordinator> {
            TrackAudioAnalysisCoordinator(
                trackRepository = get<TrackRepository>(),
                analysisEngine = get<AudioAnalyzer>(),
                playbackGate = get<PlaybackEngine>(),
                metadataSubmitter = get<MetadataObservationSubmitter>(),
                coroutineScope =
                    CoroutineScope(
                        get<CoroutineScope>(named("AppScope")).coroutineContext +
                            BackgroundWrites,
                    ),
            )
        }
        // createdAtStart makes Koin build the reporter when Koin starts rather than on first get;
        // its analyzer is resolved by parameter type.
        single(createdAtStart = true) {
            AnalysisReporter(
                analyzer = get(),
                feedbackChannel = get<FeedbackStore>(),
                scope = get(named("AppScope")),
            )
        }
    }
