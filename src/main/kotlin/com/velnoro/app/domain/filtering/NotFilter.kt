/*
 * Wraps one FilterNode in another; withNode returns a new wrapper instead of changing this one.
 */
package com.velnoro.app.domain.filtering

data class NotFilter(
    val node: FilterNode,
) : FilterNode {
    fun withNode(node: FilterNode): NotFilter = NotFilter(node)
}
