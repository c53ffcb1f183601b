/*
 * Mirrors the coordinator's status stream into the feedback store from the moment the reporter is
 * created.
 */
package com.velnoro.p3.domain.analysis

import com.velnoro.p3.domain.feedback.FeedbackStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AnalysisReporter(
    private val analyzer: TrackAudioAnalysisCoordinator,
    private val feedbackChannel: FeedbackStore,
    scope: CoroutineScope,
) {
    init {
        scope.launch { analyzer.status.collect(::onProgress) }
    }

    // Once analysis has finished, an idle state leaves the final feedback in place.
    private var wasDone = false

    internal fun onProgress(progress: AudioAnalysisProgress) {
        val feedback = feedbackFor(
            state = progress,
            onSecondaryAction = analyzer::cancelAll,
        )

        if (feedback == null) {
            if (!wasDone) feedbackChannel.removeFeedback(id = "bandcamp-audio-analysis")
            return
        }

        // This is set for every non-Idle state. After a Cancelled, complete or fully counted
        // Failed state, a later Idle keeps that message; after any other state, Idle removes it.
        this.wasDone = isDone(progress)
        feedbackChannel.showFeedback(feedback)
    }
}
