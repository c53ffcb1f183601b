/*
 * Sorts the filterable property names into four fixed categories, each a singleton with its
 * property list, a priority number and a short label from toString. allCategories returns them in
 * ascending priority.
 */
package com.velnoro.app.domain.filtering

/**
 * Filter categories organize filterable properties into logical groups.
 */
sealed class FilterCategory(
    val propertyNames: List<String>,
    private val priority: Int
) {

    /**
     * Priority 0 places the core track fields first.
     */
    data object CoreCategory : FilterCategory(
        propertyNames = listOf("title", "artist", "album"),
        priority = 0
    ) {
        override fun toString(): String = "Core"
    }

    data object MetadataCategory : FilterCategory(
        propertyNames = listOf("key", "label", "comments", "genres"),
        priority = 1
    ) {
        override fun toString(): String = "Metadata"
    }

    data object TagsAndPlaylistsCategory : FilterCategory(
        propertyNames = listOf("tags", "playlists"),
        priority = 2
    ) {
        override fun toString(): String = "TagsAndPlaylists"
    }

    data object SourcesAndFilesCategory : FilterCategory(
        propertyNames = listOf("sources", "fileName"),
        priority = 3
    ) {
        override fun toString(): String = "SourcesAndFiles"
    }

    /**
     * The order of this list is written out by hand. A new category object must also be added here
     * to be returned.
     */
    companion object {
        /**
         * Get all available filter categories in priority order.
         */
        fun allCategories(): List<FilterCategory> = listOf(
            CoreCategory,
            MetadataCategory,
            TagsAndPlaylistsCategory,
            SourcesAndFilesCategory
        )
    }
}
