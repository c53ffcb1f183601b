/*
 * Pairs a search result with the query attempt that produced it, or with null.
 */
package com.velnoro.music.platform

data class SearchAttemptExecution<T>(
    val result: T,
    val attempt: SearchQueryBuilder.SearchQuery?
)
