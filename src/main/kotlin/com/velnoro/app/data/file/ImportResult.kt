package com.velnoro.app.data.file

/**
 * Result type for single-file import operations (database file pickers).
 */
sealed interface ImportResult {

    /** User successfully selected a path. */
    data class Picked(val path: String) : ImportResult

    /** User cancelled the picker. */
    data object Cancelled : ImportResult

    /**
     * A failure during this import.
     *
     * @property reason Well-known failure reason, for programmatic handling.
     * @property message Human-readable message, for user messaging.
     * @property cause Any underlying exception, if applicable.
     */
    data class Error(
        val reason: DbFilePickFailure,
        val message: String,
        val cause: Throwable? = null,
    ) : ImportResult

}
