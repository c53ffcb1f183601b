package com.velnoro.p3.data.room.operations

/**
 * Tags per page; as a const val it can appear in annotations.
 */
const val TAGS_PAGE_SIZE = 30
