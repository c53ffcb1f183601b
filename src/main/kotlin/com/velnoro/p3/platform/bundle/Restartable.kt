package com.velnoro.p3.platform.bundle

/**
 * Contract for restarting the application.
 */
interface Restartable {
    /**
     * Whether a user-facing "restart" is permitted for the current install.
     *
     * Defaults to true.
     */
    fun isRestartEnabled(): Boolean = true

    /**
     * Restart the application if possible.
     */
    fun restart(): Boolean
}
