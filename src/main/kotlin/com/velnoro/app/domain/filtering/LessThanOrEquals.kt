/*
 * Pairs a property name with a comparable value N, typed as Filter<N>.
 */
package com.velnoro.app.domain.filtering

data class LessThanOrEquals<N : Comparable<N>>(
    override val propertyName: String,
    val value: N,
) : Filter<N>
