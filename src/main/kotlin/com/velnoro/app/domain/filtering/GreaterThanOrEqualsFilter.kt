/*
 * Same shape as GreaterThanFilter, telling itself apart only by its class and its toString label.
 */
package com.velnoro.app.domain.filtering

data class GreaterThanOrEqualsFilter<N : Comparable<N>>(
    override val propertyName: String,
    val value: N
) : Filter<N> {
    override fun toString(): String = "GreaterThanOrEquals(propertyName=$propertyName, value=$value)"
}
