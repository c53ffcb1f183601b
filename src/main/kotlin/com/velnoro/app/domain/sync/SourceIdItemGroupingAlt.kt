/*
 * Wraps snapshot items as a Kotlin Grouping whose key is each item's idAtSource, so grouping
 * functions can tally items per id.
 */
package com.velnoro.app.domain.sync

import kotlin.collections.Grouping

internal class SourceIdItemGroupingAlt(
    private val items: Iterable<SnapshotItem>
) :
    Grouping<SnapshotItem, String> {

    override fun sourceIterator(): Iterator<SnapshotItem> =
        items.iterator()

    override fun keyOf(element: SnapshotItem): String =
        element.idAtSource
}
