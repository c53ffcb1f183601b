/*
 * Fetches text from baseUrl exactly as given, with no path appended, passing the retry count
 * straight to the fetcher.
 */
package com.velnoro.app.domain.capture

import kotlinx.coroutines.CoroutineScope

class SuspendIndexedUrlLambda(
    private val fetcher: InstagramAssistFetcher,
    private val baseUrl: String,
    private val retries: Int,
) {
    suspend fun runCoroutine(
        scope: CoroutineScope,
    ): String = fetcher.fetchTextWithRetry(baseUrl, retries)
}
