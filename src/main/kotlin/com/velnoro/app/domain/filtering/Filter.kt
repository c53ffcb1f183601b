package com.velnoro.app.domain.filtering

/**
 * Filter value for a single property
 */
sealed interface Filter<out P : Any> : FilterNode {
    /**
     * Name of the one property tested; FilterGroup has no such name.
     */
    val propertyName: String
}
