package com.velnoro.platform.rekordbox.live

/**
 * What rekordbox is currently doing with its database.
 */
sealed interface ConnectionState {
    /** rekordbox does not hold the database open. */
    data object Closed : ConnectionState {
        /**
         * Prints the bare name, matching the "Open(...)" prefix the data class prints.
         */
        override fun toString(): String = "Closed"
    }

    /**
     * rekordbox holds the database open; [agent] may be null.
     */
    data class Open(val rekordboxPid: Long, val connection: RekordboxAgentInfo?) : ConnectionState
}
