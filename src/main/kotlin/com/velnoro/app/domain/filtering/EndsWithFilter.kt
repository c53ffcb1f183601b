/*
 * Holds a string suffix filter's property, text and case flag; unlike ContainsFilter,
 * caseSensitive has no default and must always be passed.
 */
package com.velnoro.app.domain.filtering

data class EndsWithFilter(
    override val propertyName: String,
    val value: String,
    val caseSensitive: Boolean
) : Filter<String> {
    override fun toString(): String =
        "EndsWith(propertyName=$propertyName, value=$value, caseSensitive=$caseSensitive)"
}
