/*
 * Extracts track and album identity from the HTML of a Bandcamp page. It reads three sources:
 * JSON-LD script blocks, Open Graph meta tags and the HTML-escaped JSON in a data-tralbum
 * attribute. parseTrackInfo reads JSON-LD first and falls back to Open Graph, then fills missing
 * track and album ids from the tralbum data. parseTrackAt and parseSingleTrack read an album's
 * JSON-LD track list, and use the tralbum data for ids the list lacks. Every parse step returns
 * null on missing or malformed input rather than failing the whole page.
 */
package com.velnoro.platform.search.permalink

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object PermalinkMetadataParser {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Captures the body of each application/ld+json script tag, with either quote style. The lazy
     * group keeps consecutive scripts separate, and DOT_MATCHES_ALL lets a body span lines.
     */
    private val scriptRegex = Regex(
        pattern = """<script[^>]*type=["']application/ld\+json["'][^>]*>(.*?)</script>""",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    /**
     * Captures only a double-quoted attribute value, so quotes inside the JSON must arrive
     * entity-encoded; unescapeHtml decodes them before parsing.
     */
    private val tralbumRegex = Regex(
        pattern = """data-tralbum\s*=\s*"([^"]*)"""",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Any id present in the JSON-LD or Open Graph result wins; the tralbum data only fills ids
     * that are still null.
     */
    fun parseTrackInfo(html: String): BandcampTrackPageIdentity? {
        val jsonLdTrack = parseJsonLdTrack(html) ?: parseOpenGraphTrack(html) ?: return null
        val album = parseAlbumInfo(html) ?: return jsonLdTrack
        return jsonLdTrack.copy(
            trackId = jsonLdTrack.trackId ?: album.id.takeIf { album.isTrack },
            albumId = jsonLdTrack.albumId ?: album.albumId,
        )
    }

    /**
     * Requires item_type and an id, read from the top level or else from "current"; without either
     * the result is null.
     */
    fun parseAlbumInfo(html: String): BandcampTralbumIds? {
        val tralbum = tralbumRegex.find(html)
            ?.groupValues
            ?.get(1)
            ?.unescapeHtml()
            ?.let { encoded -> runCatching { json.parseToJsonElement(encoded) }.getOrNull() as? JsonObject }
            ?: return null
        // Lowercasing lets "Album" and "album" both match the album check further down.
        val itemType = tralbum.stringProperty("item_type")?.lowercase() ?: return null
        val current = tralbum["current"]?.asJsonObject()
        val id = tralbum.longProperty("id") ?: current?.longProperty("id") ?: return null
        // Builds a map from track number to id: for example [{track_num:1, track_id:10},
        // {track_num:2, id:11}] gives {1=10, 2=11}. Entries without a number or id are dropped,
        // and toMap keeps the last entry for a repeated number.
        val trackIdsByTrackNumber = (tralbum["trackinfo"] as? JsonArray).orEmpty()
            .mapNotNull { element ->
                val track = element as? JsonObject ?: return@mapNotNull null
                val trackId = track.longProperty("track_id") ?: track.longProperty("id") ?: return@mapNotNull null
                val trackNumber = track.longProperty("track_num") ?: return@mapNotNull null
                trackNumber.toInt() to trackId
            }
            .toMap()

        return BandcampTralbumIds(
            itemType = itemType,
            id = id,
            albumId = if (itemType == "album") id else current?.longProperty("album_id"),
            trackIdsByNumber = trackIdsByTrackNumber,
        )
    }

    /**
     * Scripts are tried in document order, and the first one that parses and describes a
     * MusicRecording wins. Scripts that fail to parse are skipped.
     */
    fun parseJsonLdTrack(html: String): BandcampTrackPageIdentity? {
        return scriptRegex.findAll(html).firstNotNullOfOrNull { match ->
            val element = runCatching {
                json.parseToJsonElement(match.groupValues[1].trim())
            }.getOrNull() ?: return@firstNotNullOfOrNull null

            element.parseMusicRecording()
        }
    }

    /**
     * Finds the MusicAlbum script and the track-list entry whose position equals the given
     * position.
     */
    fun parseTrackAt(html: String, position: Int): BandcampAlbumTrack? {
        return scriptRegex.findAll(html).firstNotNullOfOrNull { match ->
            val payload = runCatching {
                json.parseToJsonElement(match.groupValues[1].trim())
            }.getOrNull() as? JsonObject ?: return@firstNotNullOfOrNull null

            if (!payload.hasType("MusicAlbum")) return@firstNotNullOfOrNull null

            val trackList = payload["track"]?.asJsonObject() ?: return@firstNotNullOfOrNull null
            val itemListElement = trackList["itemListElement"] as? JsonArray ?: return@firstNotNullOfOrNull null
            val listItem = itemListElement.firstOrNull { element ->
                val listItem = element as? JsonObject ?: return@firstOrNull false
                // Position is read as text, so both 2 and "2" match position 2.
                val listPosition = listItem["position"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                listPosition == position
            } as? JsonObject ?: return@firstNotNullOfOrNull null
            val item = listItem["item"]?.asJsonObject() ?: return@firstNotNullOfOrNull null
            val title = item.stringProperty("name") ?: return@firstNotNullOfOrNull null
            // A track without its own byArtist takes the album-level artist.
            val artist = item["byArtist"]?.artistName()
                ?: payload["byArtist"]?.artistName()
                ?: return@firstNotNullOfOrNull null
            val permalinkUrl = item.stringProperty("@id")
                ?: item.stringProperty("url")
                ?: return@firstNotNullOfOrNull null
            // Runs only after a matching track is found, and supplies the album id and the
            // by-number track id fallback.
            val album = parseAlbumInfo(html)

            BandcampAlbumTrack(
                trackUrl = permalinkUrl,
                identity = BandcampTrackPageIdentity(
                    title = title,
                    artist = artist,
                    album = payload.stringProperty("name"),
                    albumCoverUrl = payload["image"]?.urlValue(),
                    durationSeconds = item.stringProperty("duration")?.let { parseIsoDuration(it) },
                    trackId = item.additionalPropertyLong("track_id") ?: album?.trackIdsByNumber?.get(position),
                    albumId = album?.albumId,
                    artId = payload.additionalPropertyLong("art_id"),
                    bandId = payload["publisher"]?.asJsonObject()?.additionalPropertyLong("band_id")
                        ?: payload["byArtist"]?.asJsonObject()?.additionalPropertyLong("band_id"),
                ),
            )
        }
    }

    // Returns the first track only when no second track is listed.
    fun parseSingleTrack(html: String): BandcampAlbumTrack? {
        val firstTrack = parseTrackAt(html, position = 1) ?: return null
        return if (parseTrackAt(html, position = 2) == null) firstTrack else null
    }

    /**
     * lastIndexOf keeps ", by " inside a title intact: "Song, by Someone, by Band" gives ("Song,
     * by Someone", "Band"). An index of 0 or -1 means an empty title or no separator, and both
     * give null.
     */
    fun splitArtistAndTitle(value: String): Pair<String, String>? {
        val separatorIndex = value.lastIndexOf(", by ")
        if (separatorIndex <= 0) return null
        val title = value.substring(0, separatorIndex).trim()
        val artist = value.substring(separatorIndex + ", by ".length).trim()
        return if (title.isNotEmpty() && artist.isNotEmpty()) title to artist else null
    }

    /**
     * Reads hours, minutes and seconds only: "PT1H2M3.5S" gives 3600 + 120 + 3 = 3723. Fractional
     * seconds are truncated, and a total of zero returns null.
     */
    fun parseIsoDuration(value: String): Long? {
        val match = Regex(
            pattern = """P(?:T)?(?:(\d+)H)?(?:(\d+)M)?(?:(\d+(?:\.\d+)?)S)?""",
            option = RegexOption.IGNORE_CASE,
        ).find(value.trim()) ?: return null

        val hours = match.groupValues[1].toLongOrNull() ?: 0L
        val minutes = match.groupValues[2].toLongOrNull() ?: 0L
        val seconds = match.groupValues[3].toDoubleOrNull()?.toLong() ?: 0L
        return (hours * 3_600L + minutes * 60L + seconds).takeIf { it > 0L }
    }

    /**
     * Open Graph gives only a title, an artist and a cover, and only when og:title has the "title,
     * by artist" form.
     */
    private fun parseOpenGraphTrack(html: String): BandcampTrackPageIdentity? {
        val title = OpenGraphParser.findMetaContent(html, "og:title") ?: return null
        val parsed = splitArtistAndTitle(title) ?: return null

        return BandcampTrackPageIdentity(
            title = parsed.first,
            artist = parsed.second,
            albumCoverUrl = OpenGraphParser.findMetaContent(html, "og:image"),
        )
    }

    private fun JsonElement.parseMusicRecording(): BandcampTrackPageIdentity? {
        // For an array, only the first object is checked; later objects are not searched for a
        // MusicRecording.
        val record = when (this) {
            is JsonObject -> this
            is JsonArray -> firstNotNullOfOrNull { it as? JsonObject }
            else -> null
        } ?: return null
        if (!record.isMusicRecording) return null

        return BandcampTrackPageIdentity(
            title = record.stringProperty("name") ?: return null,
            artist = record["byArtist"]?.artistName() ?: return null,
            album = record["inAlbum"]?.artistName(),
            albumCoverUrl = record["image"]?.urlValue(),
            durationSeconds = record.stringProperty("duration")?.let { parseIsoDuration(it) },
            isrc = record.stringProperty("isrcCode") ?: record.stringProperty("isrc"),
            trackId = record.additionalPropertyLong("track_id"),
            artId = record.additionalPropertyLong("art_id"),
            bandId = record["publisher"]?.asJsonObject()?.additionalPropertyLong("band_id")
                ?: record["byArtist"]?.asJsonObject()?.additionalPropertyLong("band_id"),
        )
    }

    private val JsonObject.isMusicRecording: Boolean
        get() = hasType("MusicRecording")

    private fun JsonObject.hasType(type: String): Boolean {
        val typeValue = this["@type"] ?: return false
        return when (typeValue) {
            is JsonPrimitive -> typeValue.contentOrNull.equals(type, ignoreCase = true)
            is JsonArray -> typeValue.any { element ->
                val primitive = element.jsonPrimitive
                primitive.contentOrNull.equals(type, ignoreCase = true)
            }
            else -> false
        }
    }

    /**
     * Unwraps a string, an object's "name", or the first usable entry of an array, recursively.
     */
    private fun JsonElement.artistName(): String? {
        return when (this) {
            is JsonPrimitive -> contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            is JsonObject -> stringProperty("name")
            is JsonArray -> firstNotNullOfOrNull { it.artistName() }
            else -> null
        }
    }

    /**
     * Same unwrapping as artistName, but objects yield "url" and then "contentUrl".
     */
    private fun JsonElement.urlValue(): String? {
        return when (this) {
            is JsonPrimitive -> contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            is JsonArray -> firstNotNullOfOrNull { it.urlValue() }
            is JsonObject -> stringProperty("url") ?: stringProperty("contentUrl")
            else -> null
        }
    }

    private fun JsonObject.stringProperty(name: String): String? {
        val value = get(name)?.jsonPrimitive ?: return null
        return value.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Accepts numbers and numeric strings, so 123 and "123" both give 123, while "1.5" or "abc"
     * gives null.
     */
    private fun JsonObject.longProperty(name: String): Long? {
        val value = get(name) as? JsonPrimitive ?: return null
        return value.longOrNull ?: value.contentOrNull?.toLongOrNull()
    }

    // The first property with a matching name and a value decides the result.
    private fun JsonObject.additionalPropertyLong(name: String): Long? {
        val properties = get("additionalProperty") as? JsonArray ?: return null
        for (element in properties) {
            val property = element as? JsonObject ?: continue
            val propertyName = property.stringProperty("name")
            if (!propertyName.equals(name, ignoreCase = true)) continue
            val value = property["value"]?.jsonPrimitive ?: continue
            return value.longOrNull ?: value.contentOrNull?.toLongOrNull()
        }
        return null
    }

    private fun JsonElement.asJsonObject(): JsonObject? = this as? JsonObject

    /**
     * Decodes only these five entities; any other entity stays as written.
     */
    private fun String.unescapeHtml(): String {
        // &amp; is decoded last so that an escaped entity such as "&amp;quot;" becomes the literal
        // "&quot;" rather than being decoded twice into a quote.
        return replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
    }
}
