package com.velnoro.p3.domain.update

/**
 * Applies updates from within the app.
 *
 * [UpdateChecker] asks [canHandle] whether an available update applies, calls [onAvailable]
 * once the update is announced, and [startUpdate] when the user chooses to update.
 */
interface InAppUpdater {

    /** Whether this updater can handle the update described by [info]. */
    fun canHandle(info: LatestVersionInfo): Boolean = true

    /** Called when an update is available and has been announced. */
    fun onAvailable(info: LatestVersionInfo)

    /** Called when the user chooses to install [info]. */
    fun startUpdate(info: LatestVersionInfo)

}
