package com.velnoro.domain.sync.collection

private class ForEachSuspend<T>(private val items: List<T>, private val action: suspend (T) -> Unit) {
    suspend fun run() {
        // Actions run one at a time in list order; an exception skips the rest.
        items.forEach { action(it) }
    }
}
