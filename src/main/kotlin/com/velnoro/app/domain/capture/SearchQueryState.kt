/*
 * Holds the latest non-blank query, trimmed, as a StateFlow; null means no query.
 */
package com.velnoro.app.domain.capture

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the current capture search query. */
class SearchQueryState {
    private val _query = MutableStateFlow<String?>(null)
    val query: StateFlow<String?> = _query.asStateFlow()

    fun setQuery(value: String) {
        val trimmed = value.trim()
        // Blank input leaves the current query unchanged, so only clearQuery resets it to null.
        if (trimmed.isEmpty()) return
        _query.value = trimmed
    }

    fun clearQuery() {
        _query.value = null
    }
}
