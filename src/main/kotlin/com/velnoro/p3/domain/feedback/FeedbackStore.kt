/*
 * Holds the feedback entries currently shown and exposes them read-only as a StateFlow.
 * showFeedback and updateFeedback first report entries that carry an errorDomain to analytics,
 * then rewrite the list through update, keyed by id; removeFeedback drops by id. New entries are
 * appended, and replacements keep their position.
 */
package com.velnoro.p3.domain.feedback

import com.velnoro.p3.analytics.AnalyticsTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FeedbackStore(private val analytics: AnalyticsTracker) {
    private val feedbacksState = MutableStateFlow<List<Feedback>>(emptyList())
    val feedbacks: StateFlow<List<Feedback>> = feedbacksState.asStateFlow()

    fun showFeedback(feedback: Feedback) {
        trackErrorShown(feedback)
        feedbacksState.update { currentList ->
            val index = currentList.indexOfFirst { it.id == feedback.id }
            // A known id is replaced in place, keeping its position; an unknown id is appended at
            // the end.
            if (index == -1) currentList + feedback else currentList.toMutableList().apply {
                set(index, feedback)
            }
        }
    }

    fun updateFeedback(id: String, feedback: Feedback) {
        trackErrorShown(feedback)
        feedbacksState.update { currentList ->
            val index = currentList.indexOfFirst { it.id == id }
            // True only when the id changes to one that is already listed: updating "a" with an
            // entry whose id is "b", while "b" is shown, removes "a" and leaves the existing "b"
            // untouched.
            val hasFeedback = feedback.id != id && currentList.any { it.id == feedback.id }
            when {
                // The new id is already shown, so only the entry under the old id is dropped.
                hasFeedback -> currentList.filterNot { it.id == id }
                // An unknown old id appends the new entry, so the update then acts like
                // showFeedback.
                index == -1 -> currentList + feedback
                else -> currentList.toMutableList().apply { set(index, feedback) }
            }
        }
    }

    fun removeFeedback(id: String) {
        feedbacksState.update { currentList ->
            currentList.filterNot { it.id == id }
        }
    }

    private fun trackErrorShown(feedback: Feedback) {
        // Feedback without an errorDomain is never tracked.
        val errorDomain = feedback.errorDomain ?: return
        analytics.track(
            "error.shown",
            // A null errorCode is left out, since the tracker's values are non-null.
            listOfNotNull(
                "error_domain" to errorDomain,
                feedback.errorCode?.let { "error_code" to it },
            ).toMap(),
        )
    }
}
