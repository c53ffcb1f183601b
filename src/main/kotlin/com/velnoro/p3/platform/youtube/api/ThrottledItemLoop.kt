package com.velnoro.p3.platform.youtube.api

import kotlinx.coroutines.delay

/** Calls rateVideo for each item in turn, pausing 200 ms after each call. */
internal class ThrottledItemLoop(
    private val items: List<String>,
    private val api: YouTubeApi,
    private val playlistId: String,
) {
    suspend fun runWithItem() {
        items.forEach { item ->
            api.rateVideo(playlistId, item)
            // Also pauses after the last item, so three items take at least 600 ms.
            delay(200L)
        }
    }
}
