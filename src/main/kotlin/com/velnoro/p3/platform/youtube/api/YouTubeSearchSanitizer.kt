package com.velnoro.p3.platform.youtube.api

import com.velnoro.p3.logging.HtmlEntityDecoder

object YouTubeSearchSanitizer {
    /**
     * Decodes HTML entities in the title, channel title and description of a search result.
     */
    fun sanitize(result: YouTubeSearchResult): YouTubeSearchResult =
        result.copy(
            snippet = result.snippet?.copy(
                title = result.snippet.title?.let(HtmlEntityDecoder::decode),
                channelTitle = result.snippet.channelTitle?.let(HtmlEntityDecoder::decode),
                description = result.snippet.description?.let(HtmlEntityDecoder::decode),
            ),
        )
}
