/*
 * Lookup outcomes: a found URL, a permanent miss, or a transient failure.
 */
package com.velnoro.sync.platform.spotify

sealed interface OEmbedResult {
    data class Found(val url: String) : OEmbedResult
    data object PermanentMiss : OEmbedResult
    data object TransientFailure : OEmbedResult
}
