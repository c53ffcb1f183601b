package com.velnoro.app.domain.filtering

/** A saved filter that a new library database starts with (`AppDatabase.DefaultFiltersSaver`). */
data class DefaultFilter(
    val id: String,
    val name: String,
    val filter: String,
    val isDefault: Boolean,
) {
    companion object {
        /** The filters a new database is created with; the first commit names none. */
        fun defaults(): List<DefaultFilter> = emptyList()
    }
}
