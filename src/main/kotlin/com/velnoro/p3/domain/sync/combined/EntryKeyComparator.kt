package com.velnoro.p3.domain.sync.combined

import kotlin.comparisons.compareValues

/**
 * Compares two map entries by key (ascending).
 *
 * @param [T] The value type of the map entry.
 */
class EntryKeyComparator<T> : Comparator<Map.Entry<Long, T>> {
	/**
	 * A null entry compares like a null key, and both sort first.
	 */
	override fun compare(p0: Map.Entry<Long, T>?, p1: Map.Entry<Long, T>?) = compareValues(p0?.key, p1?.key)
}
