/*
 * Holds one serializable observation of a track from a source; every field except sourceType may
 * be null and defaults to null.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class MetadataObservationSubmission(
    val sourceType: SourceType,
    val sourceTrackId: String? = null,
    val bpm: Float? = null,
    val key: String? = null,
    val metadata: TrackMetadata? = null,
    val rawPayloadJson: String? = null,
    @Transient val localSourceTrackId: Long? = null,
) {
    /**
     * Empty companion lets extension functions be called on the type name.
     */
    companion object
}
