/*
 * Holds the property name, search text and case flag for a contains-style string filter;
 * caseSensitive defaults to false.
 */
package com.velnoro.app.domain.filtering

data class ContainsFilter(
    override val propertyName: String,
    val value: String,
    val caseSensitive: Boolean = false
) : Filter<String> {
    override fun toString(): String =
        "Contains(propertyName=$propertyName, value=$value, caseSensitive=$caseSensitive)"
}
