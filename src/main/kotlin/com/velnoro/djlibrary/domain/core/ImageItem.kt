package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

/** An image source: either a local file or a remote URL. */
@Serializable
sealed class ImageItem {
    /**
     * Both variants hold raw strings; the path or URL format is never checked.
     */
    @Serializable
    data class FileItem(val path: String) : ImageItem()
    @Serializable
    data class UrlItem(val url: String) : ImageItem()
}
