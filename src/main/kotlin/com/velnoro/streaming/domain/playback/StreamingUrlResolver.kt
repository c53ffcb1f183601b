/*
 * Resolves http and https URLs through the injected TrackUrlResolver. Other schemes, a null result
 * and non-cancellation failures fall back to the input URL, and failures are logged.
 */
package com.velnoro.streaming.domain.playback

import com.velnoro.p3.logging.Logger2
import kotlin.coroutines.cancellation.CancellationException

class StreamingUrlResolver(
    private val url: TrackUrlResolver,
    private val logger: Logger2,
) : UrlResolver {
    override suspend fun resolveUrl(originalUrl: String): String {
        if (!originalUrl.startsWith("http://") && !originalUrl.startsWith("https://")) {
            return originalUrl
        }
        return try {
            url.resolveUrl(originalUrl) ?: originalUrl
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.errorWithThrowable(FALLBACK_LOG_MESSAGE_TAG, e) {
                FALLBACK_LOG_MESSAGE
            }
            originalUrl
        }
    }

    private companion object {
        const val FALLBACK_LOG_MESSAGE = "Failed to resolve streaming url; falling back to original url"
        const val FALLBACK_LOG_MESSAGE_TAG = "StreamingUrlResolver"
    }
}
