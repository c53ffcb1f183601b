package com.velnoro.platform.search.permalink

import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Resolves the Bandcamp ids a track link names. Obtaining the ids needs one page fetch; the album id
 * comes from the same page.
 */
class CopyIdResolver(private val client: HttpPermalinkSource) {

    /** Ids from a Bandcamp track permalink; null when un-parseable or the page fetch fails. */
    suspend fun resolveCopyIds(url: String): BandcampCopyIds? {
        val m = MusicPermalinkParser.parse(url) ?: return null
        if (m.sourceType != SourceType.Bandcamp) return null
        if (m.kind != MusicPermalinkKind.TRACK) return null
        // A track number marks an album member; its album page is fetched without the query
        // string.
        m.albumTrackNumber?.let { num ->
            // Album member track: fetch the album page and take its id for this position, falling back
            // to the track parsed at that position.
            val html = client.fetchBody(m.canonicalUrl.substringBefore('?'), emptyMap()) ?: return null
            // Per-number ids count only from an "album" page; otherwise the track parsed at that
            // position supplies the id.
            val album = PermalinkMetadataParser.parseAlbumInfo(html)?.takeIf { it.itemType == "album" }
            val trackId = album?.trackIdsByNumber?.get(num)
                ?: PermalinkMetadataParser.parseTrackAt(html, num)?.identity?.trackId
                ?: return null
            return BandcampCopyIds(trackId, albumId = album?.albumId)
        }
        val html = client.fetchBody(m.canonicalUrl, emptyMap()) ?: return null
        val album = PermalinkMetadataParser.parseAlbumInfo(html)
        // The embedded id counts only on a "track" page; else JSON-LD supplies it.
        val trackId = album?.takeIf { it.isTrack }?.id
            ?: PermalinkMetadataParser.parseJsonLdTrack(html)?.trackId
            ?: return null
        // Album id from the same fetch.
        return BandcampCopyIds(trackId, albumId = album?.albumId)
    }
}
