/*
 * A pick yields a path plus file name, a cancellation, or an error with an optional cause.
 */
package com.velnoro.app.data.file

sealed interface PickResult {
    data class Picked(
        val path: String,
        val fileName: String,
    ) : PickResult

    data object Cancelled : PickResult

    data class Error(
        val message: String,
        val cause: Throwable? = null,
    ) : PickResult
}
