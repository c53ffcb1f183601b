package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

/**
 * Response to a [CollectionTreeRequest]: digest [nodes] and/or [leaves] for the
 * requested level, together with the server's [highestServerSeq].
 */
@Serializable
data class CollectionTreeResponse(
    val highestServerSeq: Long,
    val nodes: List<CollectionDigestNode> = emptyList(),
    val leaves: List<CollectionDigestLeaf> = emptyList(),
)
