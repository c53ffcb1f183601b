package com.velnoro.app.domain.filtering

/**
 * A relationship filter that checks whether a track has ANY of the given tags.
 */
data class HasAnyTagFilter(
    override val propertyName: String,
    val tagIds: List<String>
) : Filter<List<String>> {
    /**
     * tagIds may be empty or repeat an ID; nothing here rejects either.
     */
    override fun toString(): String = "HasAnyTag(propertyName=$propertyName, tagIds=$tagIds)"
}
