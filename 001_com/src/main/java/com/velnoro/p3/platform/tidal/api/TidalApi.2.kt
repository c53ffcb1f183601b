package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalAlbum
import com.velnoro.p3.platform.tidal.models.TidalAlbumAttributes
import com.velnoro.p3.platform.tidal.models.TidalArtist
import com.velnoro.p3.platform.tidal.models.TidalArtistAttributes
import com.velnoro.p3.platform.tidal.models.TidalArtworkAttributes
import com.velnoro.p3.platform.tidal.models.TidalJsonApiId
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import com.velnoro.p3.platform.tidal.models.TidalPlaylist
import com.velnoro.p3.platform.tidal.models.TidalPlaylistAttributes
import com.velnoro.p3.platform.tidal.models.TidalTrack
import com.velnoro.p3.platform.tidal.models.TidalTrackAttributes
import com.velnoro.p3.platform.tidal.models.TidalUsageRulesAttributes
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

class TidalApi(
    private val settings: Settings,
    private val json: Json,
) : SearchProvider {

    private companion object {
    }

    private fun indexResources(
        resources: List<TidalJsonApiResource>,
        included: List<TidalJsonApiResource>?,
    ): Map<String, TidalJsonApiResource> {
        val map = mutableMapOf<String, TidalJsonApiResource>()
        // Included resources go in first, so a top-level resource with the same "type:id" key
        // replaces its included copy.
        for (r in (included ?: emptyList()) + resources) {
            map["${r.type}:${r.id}"] = r
        }
        return map
    }

    private fun resolveResource(
        r: TidalJsonApiResource,
        includedMap: Map<String, TidalJsonApiResource>,
    ): TidalJsonApiResource? {
        // A resource that already carries attributes is used as is. Only a bare reference is
        // swapped for the full copy from the map.
        if (r.attributes != null) return r
        return includedMap["${r.type}:${r.id}"]
    }

    private fun getRelationshipIds(r: TidalJsonApiResource, rel: String): List<TidalJsonApiId> {
        val relData = r.relationships?.get(rel)?.data ?: return emptyList()
        // A to-many relationship arrives as an array and a to-one as a single object. Entries that
        // fail to decode are dropped instead of failing the whole list.
        return when (relData) {
            is JsonArray -> relData.mapNotNull {
                runCatching { json.decodeFromJsonElement<TidalJsonApiId>(it) }.getOrNull()
            }
            is JsonElement -> runCatching {
                listOf(json.decodeFromJsonElement<TidalJsonApiId>(relData))
            }.getOrNull() ?: emptyList()
            else -> emptyList()
        }
    }

    /**
     * Returns null on a wrong type, missing or undecodable attributes, or a missing name.
     */
    private fun parseArtist(r: TidalJsonApiResource): TidalArtist? {
        if (r.type != "artists") return null
        val raw = r.attributes ?: return null
        val attrs = runCatching { json.decodeFromJsonElement<TidalArtistAttributes>(raw) }.getOrNull() ?: return null
        val name = attrs.name ?: return null
        return TidalArtist(id = r.id, name = name)
    }

    private fun parseAlbum(
        r: TidalJsonApiResource,
        includedMap: Map<String, TidalJsonApiResource>,
    ): TidalAlbum? {
        if (r.type != "albums") return null
        val raw = r.attributes ?: return null
        val attrs = runCatching { json.decodeFromJsonElement<TidalAlbumAttributes>(raw) }.getOrNull() ?: return null
        val title = attrs.title ?: return null
        val coverRef = getRelationshipIds(r, "coverArt").firstOrNull()
        val coverRes = coverRef?.let { includedMap["artworks:${it.id}"] }
        val coverMedia = coverRes?.attributes?.let {
            runCatching { json.decodeFromJsonElement<TidalArtworkAttributes>(it) }.getOrNull()
        }
        // Artwork with no media type is accepted as an image. A file without a width counts as
        // exactly 640 px, and ties go to the first file. For example, widths 320, 750 and 1280
        // give distances 320, 110 and 640, so the 750 file is chosen.
        val coverFiles = coverMedia
            ?.takeIf { it.mediaType == "IMAGE" || it.mediaType == null }
            ?.files
        // Pick the file whose width is closest to 640 px
        val coverHref = coverFiles
            ?.minByOrNull { kotlin.math.abs((it.meta?.width ?: 640) - 640) }
            ?.href
        return TidalAlbum(
            id = r.id,
            title = title,
            coverImageUrl = coverHref,
            releaseDate = attrs.releaseDate,
        )
    }

    private fun parseDurationSeconds(d: String?): Int? {
        if (d == null) return null
        // Matches ISO 8601 durations of hours, minutes and whole seconds only, e.g. "PT1H2M3S"
        // gives 3723. Days or fractional seconds yield null, and a bare "PT" yields 0.
        val regex = Regex("""PT(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?""")
        val m = regex.matchEntire(d) ?: return null
        val h = m.groupValues[1].toIntOrNull() ?: 0
        val min = m.groupValues[2].toIntOrNull() ?: 0
        val s = m.groupValues[3].toIntOrNull() ?: 0
        return h * 3600 + min * 60 + s
    }

    private fun parseTrack(
        r: TidalJsonApiResource,
        includedMap: Map<String, TidalJsonApiResource>,
    ): TidalTrack? {
        if (r.type != "tracks") return null
        val raw = r.attributes ?: return null
        val attrs = runCatching { json.decodeFromJsonElement<TidalTrackAttributes>(raw) }.getOrNull() ?: return null
        val title = attrs.title ?: return null
        val artistIds = getRelationshipIds(r, "artists")
        // Artists missing from the included map are silently left out.
        val artists = artistIds.mapNotNull { ref ->
            includedMap["artists:${ref.id}"]?.let { parseArtist(it) }
        }
        // Tracks may name the relationship "albums" or "album". The plural is tried first.
        val albumRefs = getRelationshipIds(r, "albums").ifEmpty {
            getRelationshipIds(r, "album")
        }
        val albumRef = albumRefs.firstOrNull()
        val albumRes = albumRef?.let { includedMap["albums:${it.id}"] }
        val album = albumRes?.let { parseAlbum(it, includedMap) }
        // The first listed tag among these wins, regardless of which is the higher quality.
        val quality = attrs.mediaTags?.firstOrNull {
            it in listOf("LOSSLESS", "HIRES_LOSSLESS", "MQA", "DOLBY_ATMOS")
        }
        // Blank or "UNKNOWN" keys become null.
        val key = attrs.key?.takeIf { it.isNotBlank() && it != "UNKNOWN" }
        val usageRes = getRelationshipIds(r, "usageRules").firstOrNull()?.let {
            includedMap["usageRules:${it.id}"]
        }
        val usageAttrs = usageRes?.attributes?.let {
            runCatching { json.decodeFromJsonElement<TidalUsageRulesAttributes>(it) }.getOrNull()
        }
        // Usage rules decide streamability when present; otherwise fall back to availability
        val availableForStreaming = usageAttrs?.let {
            val subs = it.subscription ?: emptyList()
            if ("STREAM" in subs) true else (it.free ?: emptyList()).contains("STREAM")
        } ?: attrs.availability?.contains("STREAM")
        return TidalTrack(
            id = r.id,
            title = title,
            durationSeconds = parseDurationSeconds(attrs.duration),
            artists = artists,
            album = album,
            isrc = attrs.isrc,
            audioQuality = quality,
            bpm = attrs.bpm,
            key = key,
            availableForStreaming = availableForStreaming,
        )
    }

    private fun parsePlaylist(r: TidalJsonApiResource): TidalPlaylist? {
        if (r.type != "playlists") return null
        val raw = r.attributes ?: return null
        val attrs = runCatching { json.decodeFromJsonElement<TidalPlaylistAttributes>(raw) }.getOrNull() ?: return null
        val name = attrs.name ?: return null
        return TidalPlaylist(
            id = r.id,
            name = name,
            description = attrs.description,
            imageUrl = null,
            numberOfItems = attrs.numberOfItems,
            playlistType = attrs.playlistType,
            lastModifiedAt = attrs.lastModifiedAt,
        )
    }

    /**
     * Turns a relative TIDAL API path into an absolute URL; absolute URLs are returned unchanged.
     */
    private fun extractPageKey(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        if (url.startsWith("/v2/")) return "https://openapi.tidal.com$url"
        if (url.startsWith("/")) return "https://openapi.tidal.com/v2$url"
        return "https://openapi.tidal.com/v2/$url"
    }
}
