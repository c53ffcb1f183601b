/*
 * Closed set of failure markers: unknown filter id, duplicate name, or an unspecified error.
 */
package com.velnoro.app.domain.filtering

sealed class FilterSentinel {
    object FilterIdNotFound : FilterSentinel()

    object DuplicateName : FilterSentinel()

    object UnknownError : FilterSentinel()
}
