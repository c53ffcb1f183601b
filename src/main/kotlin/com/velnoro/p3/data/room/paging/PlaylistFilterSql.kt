/*
 * Bundles a CTE prefix, WHERE clause and optional track-id predicate with its bind arguments.
 */
package com.velnoro.p3.data.room.paging

import com.velnoro.p3.data.room.FilterQueryBuilder

data class PlaylistFilterSql(
    val ctePrefix: String,
    val whereClause: FilterQueryBuilder.WhereClause,
    val trackIdPredicate: String?,
    val trackIdArgs: List<Any>
)
