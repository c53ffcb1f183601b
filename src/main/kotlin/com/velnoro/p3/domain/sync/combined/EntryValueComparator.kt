package com.velnoro.p3.domain.sync.combined

import kotlin.comparisons.compareValues

/**
 * Compares two map entries by value (descending).
 *
 * @param [T] The value type of the map entry.
 */
class EntryValueComparator<T : Comparable<T>> : Comparator<Map.Entry<*, T>> {
	/**
	 * The arguments are swapped to give descending order, so null values sort after non-null ones.
	 */
	override fun compare(p0: Map.Entry<*, T>?, p1: Map.Entry<*, T>?) = compareValues(p1?.value, p0?.value)
}
