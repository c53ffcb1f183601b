/*
 * Wraps a set of linked group ids in a data class.
 */
package com.velnoro.p3.data.room.operations

data class PostMergePlaylistDedupResult(
    val affectedLinkedGroupIds: Set<Long>,
)
