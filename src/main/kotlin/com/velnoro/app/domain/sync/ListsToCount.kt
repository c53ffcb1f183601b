package com.velnoro.app.domain.sync

/**
 * Which lists to count: either all of them or a specific set of tag IDs.
 * Uses nullability to indicate if all can be counted, and allows for merging
 * to find the lowest common denominator.
 */
data class ListsToCount(
    val all: Boolean,
    private val tagIds: Set<String> = emptySet()
) {
    /**
     * Merge with another ListsToCount to find least common denominator.
     * If either is all, result is all. Otherwise, union the tag IDs.
     */
    fun merge(other: ListsToCount?): ListsToCount {
        // A null side imposes no constraint.
        if (other == null) return this

        // All absorbs any specific set, and tagIds are ignored once all is true.
        if (all || other.all) {
            return ALL_TAGS
        }

        // Specific sets widen by union and never narrow.
        return ListsToCount(
            false,
            tagIds + other.tagIds
        )
    }

    /**
     * Get tag IDs if specified, null means all tags
     */
    fun getTagIds(): Set<String>? = if (all) null else tagIds

    companion object {
        /**
         * Shared instance returned by allTags and by any merge involving all.
         */
        private val ALL_TAGS = ListsToCount(true)

        /** Create to indicate all lists should be counted */
        fun allTags(): ListsToCount = ALL_TAGS

        /** Create with specific set of tag IDs */
        fun ofTags(tagIds: Set<String>) = ListsToCount(false, tagIds)
    }
}
