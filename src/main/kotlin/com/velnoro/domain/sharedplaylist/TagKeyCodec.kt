/*
 * Turns a tag into a "typeName|id" key and parses such keys back into a source type and id; Tangle
 * tags get no key, and unknown type names or empty ids decode to null.
 */
package com.velnoro.domain.sharedplaylist

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag

object TagKeyCodec {
    fun encodeTag(tag: Tag): String? {
        val type = tag.source.source.type
        if (type == SourceType.Tangle) return null
        return "${type.name}|${tag.id}"
    }

    fun decodeTag(tagKey: String): Pair<SourceType, String>? {
        val typeName = tagKey.substringBefore("|", missingDelimiterValue = "")
        // Splitting at the first "|" keeps any "|" inside the id, since enum names cannot contain
        // one.
        val tagId = tagKey.substringAfter("|", missingDelimiterValue = "")
        val type = SourceType.entries.firstOrNull { it.name == typeName } ?: return null
        if (tagId.isEmpty()) return null
        return type to tagId
    }
}
