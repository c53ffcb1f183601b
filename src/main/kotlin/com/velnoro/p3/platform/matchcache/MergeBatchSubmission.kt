package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** A batch of merge submissions. */
@Serializable
data class MergeBatchSubmission(
    val merges: List<MergeSubmission>
)
