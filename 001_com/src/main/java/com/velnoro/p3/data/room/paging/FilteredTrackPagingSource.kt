package com.velnoro.p3.data.room.paging

/**
 * Paging keys count pages of this size, so offset is key times 30.
 */
const val DEFAULT_PAGE_SIZE = 30
