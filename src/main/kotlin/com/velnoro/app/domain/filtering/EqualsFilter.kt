/*
 * Holds an equality filter for any non-null value type T; caseSensitive defaults to false and is
 * carried even when T is not String.
 */
package com.velnoro.app.domain.filtering

data class EqualsFilter<T : Any>(
    override val propertyName: String,
    val value: T,
    val caseSensitive: Boolean = false
) : Filter<T> {
    override fun toString(): String =
        "Equals(propertyName=$propertyName, value=$value, caseSensitive=$caseSensitive)"
}
