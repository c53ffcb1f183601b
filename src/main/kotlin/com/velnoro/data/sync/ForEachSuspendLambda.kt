/*
 * Calls the suspending function on each list item in order; an empty list calls nothing.
 */
package com.velnoro.data.sync

private class ForEachSuspendLambda(
    private val iterable: List<Any?>,
    private val function: suspend (Any?) -> Unit,
) {
    suspend operator fun invoke() {
        for (iterableItem in iterable) {
            val item = iterableItem
            function(item)
        }
    }
}
