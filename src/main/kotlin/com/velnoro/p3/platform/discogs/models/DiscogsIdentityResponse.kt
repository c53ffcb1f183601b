package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Discogs user identity response.
 */
@Serializable
public data class DiscogsIdentityResponse(
    /** Discogs user ID */
    val id: Long,

    /** Discogs username */
    val username: String,

    /**
     * User's resource URL
     */
    @SerialName("resource_url")
    val resourceUrl: String? = null,

    /**
     * Consumer name
     */
    @SerialName("consumer_name")
    val consumerName: String? = null
)
