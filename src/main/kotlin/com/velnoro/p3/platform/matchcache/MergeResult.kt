/*
 * Serializable value pairing a tangle id string with an integer linked count.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
data class MergeResult(
    val tangleId: String,
    val linkedCount: Int
)
