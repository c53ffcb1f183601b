/*
 * Carries the total number of tags counted for a tag query.
 */
package com.velnoro.djlibrary.domain.core

data class TagQueryStats(
    val totalTagCount: Int
)
