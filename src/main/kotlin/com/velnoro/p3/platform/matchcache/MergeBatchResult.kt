/*
 * Serializable wrapper carrying a batch's MergeResult list as one object.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
data class MergeBatchResult(
    val results: List<MergeResult>,
)
