package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

/**
 * One leaf of a collection digest: an entity identified by [entityType] and [entityKey],
 * together with its two hash values [h1] and [h2].
 */
@Serializable
data class CollectionDigestLeaf(
    val entityType: String,
    val entityKey: String,
    val h1: Long,
    val h2: Long,
) {
    /**
     * Kept empty so extension functions can be declared and called on the class name.
     */
    companion object
}
