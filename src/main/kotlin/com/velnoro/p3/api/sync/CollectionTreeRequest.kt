package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

/**
 * Request for one level of the collection digest tree. The body's [level] picks the
 * shape of the request; see [CollectionTreeRequest.Companion] for the three values.
 *
 * @param level Which level of the tree to ask for. Paired with [entityTypes] + [nodes].
 * @param entityTypes Entity types the request refers to.
 * @param nodes References to tree nodes the request refers to.
 */
@Serializable
data class CollectionTreeRequest(
    val level: String,
    val entityTypes: List<String> = emptyList(),
    val nodes: List<CollectionDigestNodeRef> = emptyList(),
) {
    /**
     * These are the exact wire strings for [level]. Because [level] is a plain String, this class
     * never rejects other values, and [entityTypes] and [nodes] default to empty.
     */
    companion object {
        /** Scope level of the tree. */
        const val LEVEL_SCOPES = "scopes"

        /** Bucket level of the tree. */
        const val LEVEL_BUCKETS = "buckets"

        /** Leaf level of the tree. */
        const val LEVEL_LEAVES = "leaves"
    }
}
