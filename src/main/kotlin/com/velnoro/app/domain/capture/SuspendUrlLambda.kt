/*
 * Passes baseUrl unchanged to the fetcher's oEmbed caption lookup with no retry count and returns
 * its string.
 */
package com.velnoro.app.domain.capture

import kotlinx.coroutines.CoroutineScope

class SuspendUrlLambda(
    private val fetcher: InstagramAssistFetcher,
    private val baseUrl: String,
) {
    suspend fun runCoroutine(
        scope: CoroutineScope,
    ): String = fetcher.fetchOEmbedCaption(baseUrl)
}
