/*
 * Pair of string key sets, each empty when not given.
 */
package com.velnoro.app.domain.sync

data class UncountedChanges(
    val sourceKeys: Set<String> = emptySet(),
    val countedListKeys: Set<String> = emptySet()
)
