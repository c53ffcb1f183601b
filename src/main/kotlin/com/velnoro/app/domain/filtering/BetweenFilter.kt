package com.velnoro.app.domain.filtering

/** Matches a property whose value lies between [lowerBound] and [upperBound]. */
data class BetweenFilter<N : Comparable<N>>(
    override val propertyName: String,
    val lowerBound: N,
    val upperBound: N,
    val includeLower: Boolean = true,
    val includeUpper: Boolean = true
) : Filter<N> {
    /**
     * Prints as "Between(...)" rather than the generated "BetweenFilter(...)", listing all five
     * fields in declaration order.
     */
    override fun toString(): String =
        "Between(propertyName=$propertyName, lowerBound=$lowerBound, upperBound=$upperBound, " +
            "includeLower=$includeLower, includeUpper=$includeUpper)"
}
