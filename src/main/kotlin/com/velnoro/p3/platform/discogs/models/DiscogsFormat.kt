package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

/**
 * Represents a product format in Discogs.
 */
@Serializable
public data class DiscogsFormat(
    /** Format name */
    val name: String,

    /** Quantity of this format */
    val qty: String? = null,

    /** Additional descriptions/attributes */
    val descriptions: List<String>? = null,

    /** Free text description of the format */
    val text: String? = null
)
