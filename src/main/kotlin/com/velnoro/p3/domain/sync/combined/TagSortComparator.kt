package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.Tag
import kotlin.comparisons.compareValues

/**
 * Compares two tags by their [Tag.associationKey] (source type, source id, tag id).
 */
class TagSortComparator : Comparator<Tag> {
	/**
	 * Equal sort keys return 0, so a stable sort keeps those tags in input order.
	 */
	override fun compare(o1: Tag, o2: Tag) = compareValues(
		o1.associationKey,
		o2.associationKey
	)
}
