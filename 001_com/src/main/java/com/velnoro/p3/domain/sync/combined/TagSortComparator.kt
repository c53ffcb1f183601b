package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.Tag
import kotlin.comparisons.compareValues

/**
 * Compares two tags by their [CrossSourceCombiner.sortKey].
 */
class TagSortComparator : Comparator<Tag> {
	/**
	 * Equal sort keys return 0, so a stable sort keeps those tags in input order.
	 */
	override fun compare(o1: Tag, o2: Tag) = compareValues(
		CrossSourceCombiner.sortKey(o1),
		CrossSourceCombiner.sortKey(o2)
	)
}
