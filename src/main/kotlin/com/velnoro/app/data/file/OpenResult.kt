/*
 * Models an open attempt as a picked path, a cancellation, or a failure cause.
 */
package com.velnoro.app.data.file

sealed interface OpenResult {
    data class Picked(
        val path: String,
    ) : OpenResult

    data object Cancelled : OpenResult

    data class OpenFailed(
        val cause: Throwable,
    ) : OpenResult
}
