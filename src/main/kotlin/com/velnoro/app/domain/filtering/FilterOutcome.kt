/*
 * Closed set of outcomes for a filter name: duplicate or invalid.
 */
package com.velnoro.app.domain.filtering

sealed class FilterOutcome {
    object DuplicateName : FilterOutcome()

    object InvalidName : FilterOutcome()
}
