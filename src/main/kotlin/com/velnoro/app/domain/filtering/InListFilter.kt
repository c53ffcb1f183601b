/*
 * Holds candidate values for one property, typed Filter<T> by element type rather than
 * Filter<List<T>> like the tag filters.
 */
package com.velnoro.app.domain.filtering

data class InListFilter<T : Any>(
    override val propertyName: String,
    val values: List<T>
) : Filter<T> {
    override fun toString(): String = "InList(propertyName=$propertyName, values=$values)"
}
