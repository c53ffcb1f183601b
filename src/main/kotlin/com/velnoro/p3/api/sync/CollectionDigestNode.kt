package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

/**
 * One node of a collection digest at a given [scope], holding the entry [count] and the
 * combined hash values [h1] and [h2]. [bucket] is -1 when not set.
 */
@Serializable
data class CollectionDigestNode(
    val scope: String,
    val entityType: String,
    val bucket: Int = -1,
    val count: Long,
    val h1: Long,
    val h2: Long,
) {
    /**
     * Removing this empty companion would break any extension functions declared on
     * CollectionDigestNode.Companion.
     */
    companion object
}
