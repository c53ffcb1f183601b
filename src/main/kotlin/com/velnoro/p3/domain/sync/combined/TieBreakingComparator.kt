package com.velnoro.p3.domain.sync.combined

import kotlin.comparisons.compareValues

/**
 * Wraps a [Comparator] with a tie-breaking mechanism.
 *
 * Entries that compare as equal according to [comparator] are ordered
 * by their keys (ascending).
 *
 * @param [K] The key type of the map entry, used as a tie-breaker.
 * @param [V] The value type of the map entry.
 * @param [comparator] The base [Comparator] used for primary comparison.
 */
class TieBreakingComparator<K : Comparable<K>, V>(
	private val comparator: Comparator<Map.Entry<K, V>>
) : Comparator<Map.Entry<K, V>> {
	/**
	 * A result of 0 falls through to an ascending key compare, even when the base order is
	 * descending. For example, equal values with keys 7 and 2 put key 2 first.
	 */
	override fun compare(p0: Map.Entry<K, V>?, p1: Map.Entry<K, V>?) = comparator.compare(p0, p1).takeIf { it != 0 } ?: compareValues(p0?.key, p1?.key)
}
