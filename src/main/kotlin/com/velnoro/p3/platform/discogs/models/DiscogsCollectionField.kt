/*
 * Serializable id-and-name pair; decoding fails if either property is absent.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsCollectionField(
    val id: Int,
    val name: String
)
