/*
 * Serializable artwork reference: a required href, with optional size metadata defaulting to null.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class ArtworkFile(
    val href: String,
    val meta: ArtworkFileMeta? = null
)
