package com.velnoro.app.domain.sync

/** The sources and lists to sync, or a request to sync everything. */
data class SyncActivity(
    val sourceIds: Set<Long> = emptySet(),
    val lists: Set<SyncingList> = emptySet(),
    val syncAll: Boolean = false,
) {
    /** True when a full sync is requested or any source or list is pending. */
    val needsSync: Boolean get() = syncAll || sourceIds.isNotEmpty() || lists.isNotEmpty()

    /**
     * Checks only sourceIds and ignores syncAll, so a full-sync request with no listed sources
     * returns false.
     */
    fun containsSourceId(sourceId: Long): Boolean = sourceIds.contains(sourceId)

    companion object {
        // Empty request; needsSync is false.
        val Default = SyncActivity()
    }
}
