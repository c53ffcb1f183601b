package com.velnoro.app.domain.filtering

/**
 * Private to this file; a null overrideValues differs from an empty list.
 */
private data class OperatorMapping(
    val operator: CanonicalFilterOperator,
    val overrideValues: List<String>? = null,
)
