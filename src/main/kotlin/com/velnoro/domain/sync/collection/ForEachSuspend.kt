package com.velnoro.domain.sync.collection

private class ForEachSuspend<T>(private val items: List<T>, private val action: suspend (T) -> Unit) {
    suspend fun run() {
        // Actions run one at a time in list order; an exception skips the rest.
        items.forEach { action(it) }
    }
}

/** Runs [action] on each element in order, one at a time. */
internal suspend fun <T> List<T>.forEachSuspend(action: suspend (T) -> Unit) = ForEachSuspend(this, action).run()

/** Runs [action] on each of [items] in order, one at a time. */
internal suspend fun <T> forEachItem(items: List<T>, action: suspend (T) -> Unit) = ForEachSuspend(items, action).run()
