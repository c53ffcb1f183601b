package com.velnoro.app.domain.filtering

/**
 * Sealed, so adding a subclass breaks every exhaustive when over it.
 */
sealed class FilterSentinel {
    object FilterSentinelOne: FilterSentinel()

    object FilterSentinelTwo : FilterSentinel()

    object FilterSentinelThree : FilterSentinel()
}
