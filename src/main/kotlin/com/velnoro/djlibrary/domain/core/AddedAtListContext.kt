/*
 * Identifies a tag by its source type, its source id and the tag's own id at that source, built
 * either from a Tag or from a colon-separated string.
 */
package com.velnoro.djlibrary.domain.core

data class AddedAtListContext(
    val sourceType: SourceType,
    val sourceId: Long,
    val tagIdAtSource: String,
) {
    companion object {
        fun fromTag(tag: Tag): AddedAtListContext =
            AddedAtListContext(
                tag.source.source.type,
                tag.source.source.id,
                tag.id
            )

        // Parses "TYPE:sourceId:tagIdAtSource"
        fun parse(s: String): AddedAtListContext? {
            // With limit 3, any colons after the second one stay inside the tag id part.
            val parts = s.split(":", limit = 3)
            if (parts.size != 3) return null
            // The type must match an enum name exactly, including case; otherwise the result is
            // null.
            val type = SourceType.entries.firstOrNull { it.name == parts[0] } ?: return null
            val id = parts[1].toLongOrNull() ?: return null
            return AddedAtListContext(type, id, parts[2])
        }
    }
}
