package com.velnoro.djlibrary.domain.core

/**
 * Unlike PlaylistQueryStats, it holds no availability or duplicate figures.
 */
data class QueryStats(val totalTrackCount: Int, val totalDuration: Long)

/** The statistics a paged track list publishes, under the name the paging code uses. */
typealias PagingStats = QueryStats
