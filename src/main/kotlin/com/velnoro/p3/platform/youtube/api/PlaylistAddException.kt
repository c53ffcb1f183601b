/*
 * Exception that reuses its cause's message and carries a list of added videos.
 */
package com.velnoro.p3.platform.youtube.api

class PlaylistAddException(
    val addedVideos: List<YouTubeAddedVideo>,
    override val cause: Exception
) : Exception(cause.message, cause)
