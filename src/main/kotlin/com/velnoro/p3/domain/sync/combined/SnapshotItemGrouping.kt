package com.velnoro.p3.domain.sync.combined

import com.velnoro.app.domain.sync.SnapshotItem

/**
 * Groups snapshot items by their source identifier.
 *
 * The group key is the item's [SnapshotItem.idAtSource].
 *
 * @param items The snapshot items to group.
 */

class SnapshotItemGrouping(
	private val items: Iterable<SnapshotItem>
) : Grouping<SnapshotItem, String> {
	override fun sourceIterator() = items.iterator()
	/**
	 * Items sharing the same `idAtSource` fall into one group, in iteration order.
	 */
	override fun keyOf(element: SnapshotItem) = element.idAtSource
}
