/*
 * Posts a love or dislike rating for one item of the given type and id, after checking that the
 * value is 1 or -1. The request goes through RatingUpdateWithRetry inside the platform's rate
 * limiter, and only the first returned entry is parsed; an empty or unparseable response throws
 * IllegalStateException.
 */
package com.velnoro.music.platform

import com.velnoro.p3.platform.applemusic.models.AppleMusicRating
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal class RatingRequestLambda(
    private val rating: Int,
    private val platform: AppleMusicPlatform,
    private val type: String,
    private val id: String,
) {
    suspend fun invokeWith(
        developerToken: String,
        userToken: String,
    ): AppleMusicRating {
        // Apple Music ratings are 1 (love) or -1 (dislike).
        if (rating != 1 && rating != -1) {
            throw IllegalArgumentException("Apple Music ratings must be 1 (love) or -1 (dislike)")
        }

        // For a rating of -1 this yields {"type":"ratings","attributes":{"value":-1}}.
        val body =
            buildJsonObject {
                put("type", "ratings")
                putJsonObject("attributes") {
                    put("value", rating)
                }
            }

        val list =
            platform.retryExecutor.withRateLimit(
                RatingUpdateWithRetry(platform, type, id, developerToken, userToken, body)::runSuspend,
            )

        val item = list.data.firstOrNull() ?: throw IllegalStateException("Rating response missing")
        return platform.parseRating(item)
            ?: throw IllegalStateException("Rating response could not be parsed")
    }
}
