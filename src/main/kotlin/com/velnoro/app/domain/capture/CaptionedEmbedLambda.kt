/*
 * Fetches the captioned-embed page text by appending "embed/captioned/" to baseUrl (which must end
 * in a slash) and retrying up to the given count.
 */
package com.velnoro.app.domain.capture

import kotlinx.coroutines.CoroutineScope

class CaptionedEmbedLambda(
    private val fetcher: InstagramAssistFetcher,
    private val baseUrl: String,
    private val retries: Int,
) {
    suspend fun runCoroutine(
        scope: CoroutineScope,
    ): String = fetcher.fetchTextWithRetry("${baseUrl}embed/captioned/", retries)
}
