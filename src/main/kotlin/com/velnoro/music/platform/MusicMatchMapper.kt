/*
 * Turns Apple Music song and search-result models into AppleMusicMatch values, and rewrites
 * artwork URLs to a requested square size. Song matches are wrapped in
 * SearchMatch.AppleMusicResult, while search results are copied field by field. The only shared
 * state is the compiled artwork regex, so calls need no order.
 */
package com.velnoro.music.platform

import com.velnoro.p3.platform.applemusic.models.AppleMusicSong

object MusicMatchMapper {
    // Size suffix at the end of an artwork URL, e.g. "/100x100bb.jpg".
    private val artworkSizePattern = """/\d+x\d+(bb|-75)?\.jpg$""".toRegex(RegexOption.IGNORE_CASE)

    /**
     * CatalogSearchLambda maps each merged, de-duplicated song through this.
     */
    fun toSearchMatch(value: AppleMusicSong): SearchMatch.AppleMusicResult =
        SearchMatch.AppleMusicResult(match = buildSearchMatch(value))

    fun toMatch(value: AppleMusicSearchResult): AppleMusicMatch =
        buildMatch(value)

    fun resizeArtworkUrl(
        value: String,
        size: Int = 600,
    ): String {
        val trimmed = value.trim()
        // Whitespace-only input comes back as the empty string.
        if (trimmed.isEmpty()) return trimmed

        // Template URLs get both placeholders set to size, e.g. ".../{w}x{h}bb.jpg" with 600
        // becomes ".../600x600bb.jpg".
        if (trimmed.contains("{w}") || trimmed.contains("{h}")) {
            return trimmed
                .replace("{w}", size.toString())
                .replace("{h}", size.toString())
        }

        // A fixed size suffix is rewritten, e.g. "/100x100bb.jpg" or "/100x100-75.jpg" becomes
        // "/600x600bb.jpg". URLs in neither form come back trimmed but otherwise unchanged.
        return if (artworkSizePattern.containsMatchIn(trimmed)) {
            trimmed.replace(artworkSizePattern, "/${size}x${size}bb.jpg")
        } else {
            trimmed
        }
    }

    /**
     * Catalog and album ids are strings here, so toLongOrNull leaves trackId or collectionId null
     * when an id is not numeric, e.g. "abc". Only the first genre is kept, previewUrl is null, and
     * only the 100-pixel artwork slot is filled.
     */
    private fun buildSearchMatch(song: AppleMusicSong) =
        AppleMusicMatch(
            trackId = song.catalogId.toLongOrNull(),
            collectionId = song.albumId?.toLongOrNull(),
            artistName = song.artistName,
            collectionName = song.albumName,
            trackName = song.title,
            trackViewUrl = song.url,
            previewUrl = null,
            artworkUrl100 = song.artworkUrl,
            trackTimeMillis = song.durationMillis,
            releaseDate = song.releaseDate,
            primaryGenreName = song.genreNames.firstOrNull(),
            isrc = song.isrc,
        )

    /**
     * Fields are copied without parsing, and this builder also carries the preview URL, the 30 and
     * 60 artwork, country and currency.
     */
    private fun buildMatch(result: AppleMusicSearchResult) =
        AppleMusicMatch(
            trackId = result.trackId,
            collectionId = result.collectionId,
            artistName = result.artistName,
            collectionName = result.collectionName,
            trackName = result.trackName,
            trackViewUrl = result.trackViewUrl,
            previewUrl = result.previewUrl,
            artworkUrl30 = result.artworkUrl30,
            artworkUrl60 = result.artworkUrl60,
            artworkUrl100 = result.artworkUrl100,
            trackTimeMillis = result.trackTimeMillis,
            releaseDate = result.releaseDate,
            country = result.country,
            currency = result.currency,
            primaryGenreName = result.primaryGenreName,
        )
}
