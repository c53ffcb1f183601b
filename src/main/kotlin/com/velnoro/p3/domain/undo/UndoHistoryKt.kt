/*
 * Pushes an entry, then shows feedback whose secondary action launches undo in the given scope.
 */
package com.velnoro.p3.domain.undo

import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun UndoHistory.recordWithFeedback(
    feedbackStore: FeedbackStore,
    scope: CoroutineScope,
    undoable: Undoable,
    feedback: Feedback,
) {
    push(undoable)
    feedbackStore.showFeedback(
        feedback.copy(onSecondaryAction = { launchSync(scope, undoHistory = this) })
    )
}

/**
 * Undoes whichever entry is newest when the coroutine runs.
 */
private fun launchSync(scope: CoroutineScope, undoHistory: UndoHistory) {
    scope.launch { undoHistory.undo() }
}
