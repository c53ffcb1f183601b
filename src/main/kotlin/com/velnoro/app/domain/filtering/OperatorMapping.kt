/*
 * Internal pairing of a canonical filter operator with an optional list of string values, null by
 * default.
 */
package com.velnoro.app.domain.filtering

internal data class OperatorMapping(
    val operator: CanonicalFilterOperator,
    val overrideValues: List<String>? = null,
)
