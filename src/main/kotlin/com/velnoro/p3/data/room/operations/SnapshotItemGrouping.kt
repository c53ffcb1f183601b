/*
 * Groups snapshot items by idAtSource, so eachCount, fold or reduce can run over them without
 * first building a list for each key.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.app.domain.sync.SnapshotItem
import kotlin.collections.Grouping

class SnapshotItemGrouping(
    private val source: Iterable<SnapshotItem>,
) : Grouping<SnapshotItem, String> {
    override fun sourceIterator(): Iterator<SnapshotItem> = source.iterator()

    override fun keyOf(element: SnapshotItem): String = element.idAtSource
}
