/*
 * Pairs a filter operator with its expected input shape and value type, serializable through
 * kotlinx.serialization.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

@Serializable
data class CanonicalOperatorSpec(
    val operator: CanonicalFilterOperator,
    val inputShape: FilterInputShape,
    val valueType: FilterValueType,
)
