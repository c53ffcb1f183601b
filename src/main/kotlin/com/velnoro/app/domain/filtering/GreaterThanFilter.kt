/*
 * Holds one bound for a property whose type N must be Comparable to itself, such as Int or Double.
 */
package com.velnoro.app.domain.filtering

data class GreaterThanFilter<N : Comparable<N>>(
    override val propertyName: String,
    val value: N
) : Filter<N> {
    override fun toString(): String = "GreaterThan(propertyName=$propertyName, value=$value)"
}
