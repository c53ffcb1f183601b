package com.velnoro.p3.domain.sort

/** Immutable sort state of a column. */
data class SortState(
    /** Sorted column key, or null. */
    val columnKey: String? = null,
    val direction: SortDirection = SortDirection.NONE,
) {
    /**
     * Advances the sort state for a column header click.
     * NONE → ASC → DESC → NONE for the same column.
     * Clicking a different column starts fresh at ASC.
     */
    fun toggle(key: String): SortState = if (columnKey == key) {
        // Cycling back to NONE keeps columnKey, so the next click on it gives ASC again.
        when (direction) {
            SortDirection.NONE -> copy(direction = SortDirection.ASC)
            SortDirection.ASC -> copy(direction = SortDirection.DESC)
            SortDirection.DESC -> copy(direction = SortDirection.NONE)
        }
    } else {
        // The previous direction is dropped, so a new column always starts at ASC.
        SortState(columnKey = key, direction = SortDirection.ASC)
    }
}
