package com.velnoro.p3.platform.youtube.api

/**
 * Videos by id; ids that were added without a matching video map to null.
 */
internal class YouTubeVideoIndex {
    private val videosById = mutableMapOf<String, YouTubeVideo?>()

    fun containsVideo(id: String): Boolean = videosById.containsKey(id)

    fun getVideo(id: String): YouTubeVideo? = videosById[id]

    fun addVideos(ids: List<String>, videos: List<YouTubeVideo>) {
        // Marking ids null first keeps an id with no returned video contained, mapping to null.
        ids.forEach { videosById[it] = null }
        videos.forEach { videosById[it.id] = it }
    }
}
