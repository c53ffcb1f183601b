/*
 * Reports either a list of picked paths or a cancellation.
 */
package com.velnoro.app.data.file

/**
 * Multiple-file results.
 */
sealed interface MultiPickResult {
    data class Picked(val paths: List<String>) : MultiPickResult
    data object Cancelled : MultiPickResult
}
