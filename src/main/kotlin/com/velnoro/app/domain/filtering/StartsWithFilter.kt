package com.velnoro.app.domain.filtering

/**
 * Matches a string property whose value starts with [value].
 *
 * @param value The prefix to match.
 * @param caseSensitive Whether the comparison is case sensitive.
 */
data class StartsWithFilter(
    override val propertyName: String,
    val value: String,
    val caseSensitive: Boolean
) : Filter<String> {
    /**
     * Overrides the generated data-class text: it prints "StartsWith(" rather than
     * "StartsWithFilter(", with value unquoted.
     */
    override fun toString(): String =
        "StartsWith(propertyName=" + propertyName + ", value=" + value + ", caseSensitive=" + caseSensitive + ")"
}
