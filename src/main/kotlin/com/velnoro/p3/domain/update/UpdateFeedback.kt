package com.velnoro.p3.domain.update

import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore
import kotlin.ranges.coerceIn

// Shows the desktop update's states (downloading, restart-ready, preparing,
// failure) in the single "update-available" notice; every state republishes the
// notice under that same id.
internal class UpdateFeedback(
    private val feedbackStore: FeedbackStore,
    private val onRestart: () -> Unit,
    private val onSkip: () -> Unit,
    private val onRetry: () -> Unit,
    private val onDownload: () -> Unit,
) {
    // Set once the notice is found missing during an attempt, so progress and
    // status updates stop bringing it back.
    @Volatile
    private var suppressed = false
    /**
     * Starts at -1 so the first report, even at 0%, is published.
     */
    @Volatile
    private var lastPercent = -1

    // Starts a fresh attempt and clears the cancellation from any previous one, so a
    // retry after a dismissed download shows progress again.
    fun showPreparing() {
        suppressed = false
        lastPercent = -1
        // Published without checking the store, so this brings back a notice the user dismissed.
        publish(newProgressFeedback("Preparing update", null, null))
    }

    fun reportProgress(downloaded: Long, total: Long) {
        // An unknown size (total <= 0) shows 0%, and a download past its total is capped at 100.
        // Example: 52,400,000 of 104,800,000 bytes is 50%.
        val percent = if (total <= 0) 0 else ((downloaded * 100) / total).toInt().coerceIn(0, 100)
        // Republish only when the whole percentage changes, not on every byte.
        if (percent == lastPercent) return
        // Once the notice is gone, progress never recreates it, and lastPercent stays unchanged.
        if (!hasAvailableFeedback()) return
        lastPercent = percent
        publish(
            newProgressFeedback(
                "Downloading update",
                "${downloaded.toMegabytes()} of ${total.toMegabytes()} MB",
                percent / 100f,
            ),
        )
    }

    /**
     * Like progress, a status never recreates a dismissed notice.
     */
    fun showStatus(status: String) {
        if (!hasAvailableFeedback()) return
        publish(newProgressFeedback(status, null, null))
    }

    fun showReady(version: String) {
        // Ready and failure states publish unconditionally, so they reappear even after the
        // progress notice was dismissed.
        publish(
            newFeedback(
                title = "Update ready",
                message = version,
                primaryText = "Restart",
                primaryAction = onRestart,
                secondaryText = "Later",
                secondaryAction = ::dismissAvailable,
                intent = FeedbackIntent.Info,
            ),
        )
    }

    fun showFailed(message: String) {
        publish(
            newFeedback(
                title = "Update didn't finish",
                message = message,
                primaryText = "Try again",
                primaryAction = onRetry,
                secondaryText = "Download page",
                secondaryAction = onDownload,
                intent = FeedbackIntent.Warning,
            ),
        )
    }

    fun showRunningFailed() {
        publish(
            newFeedback(
                title = "Update didn't finish",
                message = "Tangle is still running this version. You can download the update instead.",
                primaryText = "Download page",
                primaryAction = onDownload,
                secondaryText = null,
                secondaryAction = null,
                intent = FeedbackIntent.Warning,
            ),
        )
    }

    /**
     * sandboxed only picks the wording; both variants offer just the download page.
     */
    fun showCannotSelfUpdate(sandboxed: Boolean) {
        publish(
            newFeedback(
                title = if (sandboxed) {
                    "Tangle can't update itself here"
                } else {
                    "Move Tangle into Applications"
                },
                message = if (sandboxed) {
                    "This Mac account can't change apps in Applications. Download the update instead."
                } else {
                    "This copy can't replace itself. Move Tangle into Applications, then try again."
                },
                primaryText = "Download page",
                primaryAction = onDownload,
                secondaryText = null,
                secondaryAction = null,
                intent = FeedbackIntent.Info,
            ),
        )
    }

    fun dismissAvailable() {
        feedbackStore.removeFeedback("update-available")
    }

    private fun hasAvailableFeedback(): Boolean {
        if (suppressed) return false
        val present = feedbackStore.feedbacks.value.any { it.id == "update-available" }
        // Stays set until the next showPreparing, even if another state republishes the notice
        // meanwhile.
        if (!present) suppressed = true
        return present
    }

    // Indeterminate while progress is null (preparing).
    private fun newProgressFeedback(title: String, message: String?, progress: Float?) = Feedback(
        id = "update-available",
        title = title,
        progressText = message,
        isProcessing = progress == null,
        progress = progress,
        showDismissButton = true,
        secondaryActionText = "Skip this version",
        onSecondaryAction = onSkip,
        intent = FeedbackIntent.Info,
        icon = FeedbackIcon.TangleBrand,
    )

    /**
     * Every state shares the same id. Pressing a button leaves the notice up until its callback
     * replaces or removes it.
     */
    private fun newFeedback(
        title: String,
        message: String?,
        primaryText: String?,
        primaryAction: (() -> Unit)?,
        secondaryText: String?,
        secondaryAction: (() -> Unit)?,
        intent: FeedbackIntent,
    ) = Feedback(
        id = "update-available",
        title = title,
        message = message,
        showDismissButton = true,
        primaryActionText = primaryText,
        onPrimaryAction = primaryAction,
        secondaryActionText = secondaryText,
        onSecondaryAction = secondaryAction,
        intent = intent,
        icon = FeedbackIcon.TangleBrand,
    )

    private fun publish(feedback: Feedback) {
        feedbackStore.showFeedback(feedback)
    }

    // Converts a byte count to a rounded MB figure for the download progress.
    private fun Long.toMegabytes(): Long = (this + 500_000) / 1_000_000
}
