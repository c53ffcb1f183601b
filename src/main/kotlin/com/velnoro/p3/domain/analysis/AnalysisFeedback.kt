/*
 * Maps an audio-analysis progress state to the feedback message shown for it, or to null for Idle.
 * feedbackFor checks Idle, then Cancelled, then isDone, and otherwise builds an in-progress
 * message, which is the only one that carries the secondary action.
 */
package com.velnoro.p3.domain.analysis

import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIntent

/**
 * Cancelled counts as done whatever its counts. Completed, Skipped and Failed count as done only
 * once processedCount reaches a positive totalCount, so a Completed state at 0 of 0 is not done.
 */
internal fun isDone(state: AudioAnalysisProgress): Boolean = when (state) {
    is AudioAnalysisProgress.Queued,
    is AudioAnalysisProgress.Analyzing,
    is AudioAnalysisProgress.Idle -> false

    is AudioAnalysisProgress.Cancelled -> true

    is AudioAnalysisProgress.Completed,
    is AudioAnalysisProgress.Skipped,
    is AudioAnalysisProgress.Failed,
    -> state.totalCount > 0 && state.processedCount >= state.totalCount
}

internal fun feedbackFor(
    state: AudioAnalysisProgress,
    onSecondaryAction: (() -> Unit)?,
): Feedback? {
    if (state is AudioAnalysisProgress.Idle) return null

    if (state is AudioAnalysisProgress.Cancelled) {
        return Feedback(
            id = "bandcamp-audio-analysis",
            title = "BPM analysis cancelled",
            intent = FeedbackIntent.Neutral,
            showDismissButton = true,
        )
    }

    // A Failed state with 2 of 5 tracks processed fails isDone and falls through to the
    // in-progress message below.
    if (isDone(state)) {
        return if (state is AudioAnalysisProgress.Failed) {
            Feedback(
                id = "bandcamp-audio-analysis",
                title = "Couldn't finish BPM analysis",
                intent = FeedbackIntent.Warning,
                primaryActionText = state.reason,
            )
        } else {
            Feedback(
                id = "bandcamp-audio-analysis",
                title = "BPM analysis complete",
                intent = FeedbackIntent.Success,
                showDismissButton = true,
            )
        }
    }

    return Feedback(
        id = "bandcamp-audio-analysis",
        title = "Analyzing BPM",
        isProcessing = true,
        progress = if (state.totalCount > 0) {
            state.processedCount.toFloat() / state.totalCount
        } else {
            null
        },
        contentText = "${state.processedCount} of ${state.totalCount} tracks",
        intent = FeedbackIntent.Info,
        onSecondaryAction = onSecondaryAction,
    )
}
