/*
 * Builds and parses "type:id" release keys and derives artwork URLs from ids carrying a "ca:"
 * prefix.
 */
package com.velnoro.music.platform

/** Keys of Bandcamp releases: "<type>:<id>" with type "a" (album) or "t" (track). */
object ReleaseKeys {
    fun buildKey(type: String, id: Long): String = "$type:$id"

    fun parseKey(value: String): Pair<String, Long>? {
        val type = value.substringBefore(':', missingDelimiterValue = "")
        // A missing colon, a non-numeric id or a type other than "a" or "t" yields null; "a:42"
        // gives ("a", 42).
        val id = value.substringAfter(':').toLongOrNull() ?: return null
        if (type != "a" && type != "t") {
            return null
        }
        return type to id
    }

    fun artworkUrl(id: String): String? {
        // An id without "ca:", or with a non-numeric or zero art id, yields null.
        val artId = id.substringAfter("ca:", missingDelimiterValue = "")
            .toLongOrNull()
            ?: return null
        if (artId == 0L) {
            return null
        }
        return "https://f4.bcbits.com/img/a${artId}_10.jpg"
    }
}
