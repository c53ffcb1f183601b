/*
 * Holds fixed sizes and thresholds shared by track list paging.
 */
package com.velnoro.p3.data.room.paging

object TrackListPagingWindow {
    const val PAGE_SIZE = 30
    const val PREFETCH_DISTANCE = 15
    const val INITIAL_LOAD_SIZE = 30
    const val JUMP_THRESHOLD = 300
    const val MAX_SIZE = Int.MAX_VALUE
}
