/*
 * Combines child nodes, which may be filters or nested groups, under one LogicalOperator to form a
 * tree.
 */
package com.velnoro.app.domain.filtering

data class FilterGroup(
    val nodes: List<FilterNode>,
    val operator: LogicalOperator,
) : FilterNode
