/*
 * Pulls the JSON embedded in a Bandcamp download page's `pagedata` attribute and reads its first
 * digital item into a page summary. `parse` goes in order: regex match, HTML unescape, JSON parse,
 * first item, then one format per usable entry of `downloads`, keyed by the entry's id. Missing
 * data at these steps gives null rather than an exception.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Parses a Bandcamp download page: the HTML-escaped `#pagedata` blob, whose
 * `digital_items[0].downloads` lists the available formats.
 */
data class BandcampDownloadPage(
    val itemType: String?,
    val tralbumId: Long?,
    val title: String?,
    val artist: String?,
    val formats: Map<String, BandcampDownloadFormat>,
    val preferredFormat: String?,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * The capture stops at the first double quote. Quotes inside the blob are escaped as
         * `&quot;`, so they do not end the match.
         */
        private val pageDataRegex = Regex("""id="pagedata"\s+data-blob="([^"]*)"""")

        /**
         * Returns null when the page data is missing or unparseable, or when no formats could be read.
         */
        fun parse(html: String): BandcampDownloadPage? {
            val m = pageDataRegex.find(html) ?: return null
            val escaped = m.groupValues[1]
            // The attribute value is HTML-escaped JSON, so it must be unescaped first. Malformed
            // JSON or a root that is not an object gives null.
            val root = runCatching { json.parseToJsonElement(unescapeHtml(escaped)).jsonObject }.getOrNull()
                ?: return null
            val digitalItems = root["digital_items"] ?: return null
            // An empty array, or a `digital_items` that is not an array, gives null.
            val item = runCatching { digitalItems.jsonArray.firstOrNull()?.jsonObject }.getOrNull() ?: return null
            val downloads = (item["downloads"] as? JsonObject)?.entries.orEmpty()

            val formats = downloads.mapNotNull { (formatId, element) ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                // Entries that are not objects, or that lack a string url, are dropped.
                val url = stringField(obj, "url") ?: return@mapNotNull null
                // "12.3 MB" becomes "12.3 " after removing the suffix, then 12.3 after trimming.
                // Text that does not parse as a number leaves the size null.
                val size = stringField(obj, "size_mb")?.removeSuffix("MB")?.trim()?.toDoubleOrNull()
                formatId to BandcampDownloadFormat(
                    key = formatId,
                    url = url,
                    sizeMb = size,
                )
            }.toMap()
            // A page whose formats all failed to parse is treated as unreadable.
            if (formats.isEmpty()) return null
            return BandcampDownloadPage(
                itemType = stringField(item, "item_type") ?: stringField(item, "download_type"),
                tralbumId = item["tralbum_id"]?.jsonPrimitive?.longOrNull,
                title = stringField(item, "title"),
                artist = stringField(item, "artist"),
                formats = formats,
                preferredFormat = stringField(root, "download_format"),
            )
        }

        /**
         * JSON null and non-primitive values give null. Numbers and booleans come back as their
         * text.
         */
        private fun stringField(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.contentOrNull

        /**
         * &amp; goes last so "&amp;quot;" ends as "&quot;" rather than a double quote. Other
         * entities stay as written.
         */
        private fun unescapeHtml(s: String): String = s
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
    }
}
