/*
 * Builds one card per Bandcamp item and attaches the Subsonic song count when a Subsonic album id
 * equals that item's ReleaseKeys key. It then appends the Subsonic albums whose ids parse as keys
 * and are not already covered, sorted with ByAddedDate.
 */
package com.velnoro.music.platform

import com.velnoro.p3.platform.subsonic.SubsonicAlbumSummary

/**
 * Merges Bandcamp collection entries with the Subsonic albums into
 * [BandcampRelease] cards. Bandcamp entries come first, in their order;
 * Subsonic-only albums follow, newest first, unless a Bandcamp entry already
 * covers them.
 */
object AlbumMerger {
    fun mergeAlbums(
        bcItems: List<Tralbum>?,
        subsonicAlbums: List<SubsonicAlbumSummary>?
    ): List<BandcampRelease> {
        // Null lists count as empty; if two summaries share an id, associateBy keeps the later
        // one.
        val subMap = (subsonicAlbums ?: emptyList()).associateBy { it.id }

        val result = mutableListOf<BandcampRelease>()
        for (item in bcItems ?: emptyList()) {
            // The key uses the same scheme as Subsonic album ids, so when nothing matches,
            // subsonicTrackCount stays null.
            val key = ReleaseKeys.buildKey(item.tralbumType, item.tralbumId)
            val s = subMap[key]
            result.add(
                BandcampRelease(
                    type = item.tralbumType,
                    id = item.tralbumId,
                    bandId = item.bandId,
                    addedAt = item.addedDate,
                    itemUrl = item.itemUrl,
                    artUrl = item.bestArtUrl,
                    publicTrackCount = item.numStreamableTracks ?: 0,
                    subsonicTrackCount = s?.songCount
                )
        )
        }

        // Number of Bandcamp track entries per album id.
        val trackCountByAlbumId = (bcItems ?: emptyList())
            .filter { it.tralbumType == "t" && it.albumId != null }
            .groupingBy { it.albumId!! }
            .eachCount()

        // The seen set is taken from the Bandcamp cards before addAll runs, and summaries that
        // parseKey rejects are dropped. For example, an album with songCount 10 is skipped once 10
        // Bandcamp track entries name its id and kept with only 9; an "a" album with songCount 0
        // or null is always skipped.
        result.addAll(
            result.mapTo(mutableSetOf()) { it.key }.let { seen ->
                (subsonicAlbums ?: emptyList())
                    .mapNotNull { summary ->
                        val parsedKey = ReleaseKeys.parseKey(summary.id) ?: return@mapNotNull null
                        val (type, id) = parsedKey
                        val artUrl = summary.coverArt?.let { ReleaseKeys.artworkUrl(it) }
                        // A missing or unparsable creation date leaves addedAt null.
                        val fallbackDate = summary.created?.let { parseReleaseDate(it) }
                        BandcampRelease(
                            type = type,
                            id = id,
                            bandId = 1L,
                            addedAt = fallbackDate,
                            itemUrl = null,
                            artUrl = artUrl,
                            publicTrackCount = null,
                            subsonicTrackCount = summary.songCount ?: 0
                        )
                    }.filterNot {
                        // Skip albums already listed, and albums whose tracks are all listed one by one.
                        (it.key in seen) || (it.type == "a" &&
                            (trackCountByAlbumId[it.id] ?: 0) >= (it.subsonicTrackCount ?: 0))
                    }
            }.sortedWith(ByAddedDate())
        )

        return result
    }

    /**
     * Sorts newest first because the arguments are swapped; compareValues ranks null lowest, so
     * cards without a date go last.
     */
    private class ByAddedDate : Comparator<BandcampRelease> {
        override fun compare(a: BandcampRelease, b: BandcampRelease): Int =
            compareValues(b.addedAt, a.addedAt)
    }
}
