/*
 * Runs one update check through UpdateChecker2 and handles each result by recording an
 * "update.checked" analytics event with a result label and writing a log line. A new version is
 * announced only if it passes two gates: the in-app updater, if present, must accept it, and it
 * must differ from the version the user skipped in preferences. The notification's buttons call
 * back into this class. Update starts the in-app updater or opens the download page, and Skip
 * stores the version and removes the notification by its fixed id.
 */
package com.velnoro.p3.domain.update

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.logging.ActionLogger
import com.velnoro.app.openUrlInBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks for updates and announces available ones.
 * [check] does nothing unless [autoCheckEnabled] is true.
 *
 * An announced update is also passed to [InAppUpdater.onAvailable] when an in-app updater is present.
 */
class UpdateChecker(
    private val updateSource: UpdateChecker2,
    private val feedbackNotifier: FeedbackStore,
    private val preferences: PreferencesRepository,
    private val analytics: AnalyticsTracker,
    private val actionLogger: ActionLogger,
    private val inAppUpdater: InAppUpdater?,
    private val urlOpener: (url: String) -> Unit = ::openUrlInBrowser,
    private val autoCheckEnabled: Boolean = true
) {

    private var latestVersion: String? = null

    suspend fun check() {
        // With auto-check off, nothing is fetched, tracked or logged.
        if (!autoCheckEnabled) return
        val result = updateSource.checkForUpdate()
        when (result) {
            is UpdateCheckResult.UpdateAvailable -> {
                val version = result.info.version
                val skipped = preferences.skippedVersion()
                // Without an in-app updater every update counts as startable; otherwise canHandle
                // runs on the Default dispatcher and its answer decides.
                val canStart = when (val updater = inAppUpdater) {
                    null -> true
                    else -> withContext(Dispatchers.Default) { updater.canHandle(result.info) }
                }
                when {
                    // Order matters: a canHandle rejection wins even over a skipped version, so
                    // such an update is tracked as not_announced rather than skipped.
                    !canStart -> {
                        logCheck("not_announced", version)
                        actionLogger.info("UpdateNotification") { "Update v$version is not announced for this install" }
                    }

                    // Example: with "1.4" skipped, a remote "1.5" is announced, while a remote
                    // "1.4" falls through to the skipped branch.
                    skipped != version -> {
                        logCheck("available", version)
                        showUpdateNotification(result.info)
                        // onAvailable is reached only on this branch and only after the
                        // notification has been handed to the feedback store.
                        inAppUpdater?.onAvailable(result.info)
                    }

                    else -> {
                        logCheck("skipped", version)
                        actionLogger.info("UpdateNotification") { "Update v$version available but user dismissed it" }
                    }
                }
            }

            is UpdateCheckResult.NoUpdate -> {
                logCheck("up_to_date", result.remoteVersion)
                actionLogger.info("UpdateNotification") { "App is up to date" }
            }

            is UpdateCheckResult.Error -> {
                // No remote version is known for a failed check, so the event carries only the
                // result label.
                logCheck("error", null)
                actionLogger.error("UpdateNotification") { "Update check failed: ${result.message}" }
            }
        }
    }

    private fun showUpdateNotification(info: LatestVersionInfo) {
        this.latestVersion = info.version
        val message = "Update to Tangle ${info.version}."

        val feedback = Feedback(
            id = UPDATE_AVAILABLE_FEEDBACK_ID,
            title = "Update available",
            message = message,
            showDismissButton = true,
            primaryActionText = "Update",
            onPrimaryAction = { onUpdateClicked(info) },
            secondaryActionText = "Skip this version",
            onSecondaryAction = { onSkipClicked(info) },
            autoDismiss = false,
            intent = FeedbackIntent.Info,
            icon = FeedbackIcon.TangleBrand
        )

        feedbackNotifier.showFeedback(feedback)
    }

    /**
     * The chosen method is tracked before acting, so the event is recorded whichever path runs
     * next.
     */
    private fun onUpdateClicked(info: LatestVersionInfo) {
        val updater = inAppUpdater
        analytics.track(
            "update.requested",
            mapOf(
                "remote_version" to info.version,
                "method" to if (updater != null) "in_app" else "download_page"
            )
        )
        when (updater) {
            null -> urlOpener("https://downloads.example/product/download.html")
            else -> {
                updater.startUpdate(info)
            }
        }
    }

    private fun onSkipClicked(info: LatestVersionInfo) {
        analytics.track("update.dismissed", mapOf("remote_version" to info.version))
        // Later checks that return this same version take the skipped branch, while a different
        // version is announced again.
        preferences.skipVersion(info.version)
        feedbackNotifier.removeFeedback(UPDATE_AVAILABLE_FEEDBACK_ID)
    }

    private fun logCheck(result: String, remoteVersion: String?) {
        val properties = mutableMapOf("result" to result)
        // The remote_version key is added only when a version is known, as in the error case it is
        // not.
        remoteVersion?.let { properties["remote_version"] = it }
        analytics.track("update.checked", properties)
    }

    companion object {
        /**
         * The shown notification and its removal on skip both use this id, so they must stay in
         * step for Skip to clear the notification.
         */
        private const val UPDATE_AVAILABLE_FEEDBACK_ID = "update-available"
    }

}
