package com.velnoro.app.domain.filtering

/**
 * A relationship filter that checks whether a track has ALL of the given tags.
 */
data class HasAllTagsFilter(
    override val propertyName: String,
    val tagIds: List<String>
) : Filter<List<String>> {
    /**
     * tagIds is not checked here for being empty or having duplicates.
     */
    override fun toString(): String = "HasAllTags(propertyName=$propertyName, tagIds=$tagIds)"
}
