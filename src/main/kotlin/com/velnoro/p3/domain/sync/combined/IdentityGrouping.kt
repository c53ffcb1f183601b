package com.velnoro.p3.domain.sync.combined

/**
 * Groups string items by their own value.
 *
 * @param items The string items to group.
 */
class IdentityGrouping(
	private val items: Iterable<String>
) : Grouping<String, String> {
	override fun sourceIterator() = items.iterator()
	/**
	 * Each string is its own key, so equal strings share a group.
	 */
	override fun keyOf(element: String) = element
}
