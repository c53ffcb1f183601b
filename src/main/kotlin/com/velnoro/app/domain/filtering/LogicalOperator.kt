package com.velnoro.app.domain.filtering

/** How the nodes of a [FilterGroup] combine. */
enum class LogicalOperator {
    AND,
    OR,
}
