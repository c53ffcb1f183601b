/*
 * Holds tagIdAtSource and its write support, plus optional maps and id sets that default to empty.
 */
package com.velnoro.domain.sync.review

data class ListSyncContext(
    val tagIdAtSource: String,
    val writes: ListWriteSupport,
    val crossSourceReach: Map<String, CrossSourceReach> = emptyMap(),
    val notImportable: Set<String> = emptySet(),
    val unavailable: Set<String> = emptySet(),
    val droppedFromRead: Set<String> = emptySet(),
) {
    companion object {
        /**
         * Allows all writes and leaves every optional set empty.
         */
        fun ofTagId(tagId: String) = ListSyncContext(
            tagIdAtSource = tagId,
            writes = ListWriteSupport.allowAll,
        )
    }
}
