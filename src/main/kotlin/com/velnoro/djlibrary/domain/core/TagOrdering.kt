/*
 * Builds tag keys from source type, source id and tag id, and orders the active tag with its
 * supporting tags: duplicates removed, tags with ordering first, each half sorted by key.
 */
package com.velnoro.djlibrary.domain.core

object TagOrdering {
    fun tagKey(tag: Tag): String = sourceTagKey(tag.source)

    fun sourceTagKey(tagSource: TagSource): String = 
        "${tagSource.source.type.name}:${tagSource.source.id}:${tagSource.id}"

    fun orderTags(activeTag: Tag, supporting: List<Tag>): OrderedLinkGroup {
        // distinctBy keeps the first occurrence, so a supporting tag sharing activeTag's key
        // replaces it.
        val visible = (supporting + activeTag)
            .distinctBy(::tagKey)
        val ordered = visible
            .filter { it.capabilities.hasOrder }
            .sortedBy(::tagKey)
        val unordered = visible
            .filterNot { it.capabilities.hasOrder }
            .sortedBy(::tagKey)
        val normalized = ordered + unordered
        val anchor = ordered.firstOrNull() ?: normalized.firstOrNull() ?: activeTag
        return OrderedLinkGroup(
            tags = normalized,
            anchor = anchor
        )
    }
}
