package com.velnoro.music.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body identifying a band and one of its tralbums. All three fields
 * are required and serialized under snake_case names.
 */
@Serializable
data class TralbumDetailsRequest(
    @SerialName("band_id") val bandId: Long,
    @SerialName("tralbum_id") val tralbumId: Long,
    @SerialName("tralbum_type") val tralbumType: String,
) {
    /**
     * Kept so extension functions can target TralbumDetailsRequest.Companion alongside the
     * plugin-generated serializer().
     */
    companion object
}
