/*
 * Serializable link from an album to its id at a source, with metadata.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable
data class AlbumSource(
    val source: Source,
    val idAtSource: String,
    val metadata: List<Metadata> = emptyList(),
) {
    /**
     * The first entry with the key wins; null if none matches.
     */
    fun getMetadataWithKey(key: String) : String? {
        return metadata.firstOrNull { metadata -> metadata.key == key }?.value
    }

    companion object
}
