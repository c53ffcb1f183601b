/*
 * Serializable link from a source to a track's id there, plus optional album id and metadata.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable
data class TrackSource (
    val source: Source,
    val idAtSource: String,
    val albumIdAtSource: String? = null,
    val metadata: List<Metadata> = emptyList(),

    //Optional
    val sourceTrackId: Long? = null
){
    companion object;
    
    fun getMetadataWithKey(key: String): String?{
        // The first entry with the key wins, and the result is null when no entry has it.
        return metadata.firstOrNull { it.key == key }?.value
    }
}
