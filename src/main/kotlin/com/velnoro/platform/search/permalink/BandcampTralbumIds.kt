package com.velnoro.platform.search.permalink

/**
 * Ids from a tralbum page's embedded JSON. [itemType] is "track" or "album" from the page itself.
 * Album pages also carry the member track ids by track number ([trackIdsByNumber]).
 */
data class BandcampTralbumIds(
    val itemType: String,
    val id: Long,
    val albumId: Long?,
    val trackIdsByNumber: Map<Int, Long>,
) {
    /**
     * Case-sensitive: any other value, "Track" included, means not a track.
     */
    val isTrack: Boolean get() = itemType == "track"
}
