/*
 * Groups strings by their own value, so aggregating this Grouping, for example with eachCount,
 * tallies duplicate strings.
 */
package com.velnoro.app.domain.sync

import kotlin.collections.Grouping

internal class StringGrouping(
    private val items: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> =
        items.iterator()

    override fun keyOf(element: String): String =
        element
}
