/*
 * Serializable push reply with the highest server sequence number and accepted stamps, which
 * default to empty when absent.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionPushResponse(
    val highestServerSeq: Long,
    val accepted: List<CollectionAcceptedStamp> = emptyList(),
)
