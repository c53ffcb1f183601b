package com.velnoro.platform.search.permalink

/** Permalink track metadata extraction from an HTML page body. */
object PermalinkResolver2 {

  /**
   * Prefers structured JSON-LD and falls back to Open Graph meta tags.
   */
  fun resolve(input: String): TidalTrackPageIdentity? =
    PermalinkMetadataParser.parseJsonLdTrack(input)?.let {
      TidalTrackPageIdentity(
        title = it.title,
        artist = it.artist,
        album = it.album,
        albumCoverUrl = it.albumCoverUrl,
        durationSeconds = it.durationSeconds,
        isrc = it.isrc,
      )
    } ?: resolveFromOpenGraph(input)

  /** Splits `"Artist - Title"` into a `(title, artist)` pair. */
  fun splitArtistAndTitle(text: String): Pair<String, String>? {
    val delimiter = " - "
    val idx = text.indexOf(delimiter)
    // idx <= 0 rejects both a missing delimiter and text starting with " - ", which has no artist.
    if (idx <= 0) return null
    val artist = text.substring(0, idx).trim()
    val title = text.substring(idx + delimiter.length).trim()
    if (title.isEmpty() || artist.isEmpty()) return null
    // Title comes first, and only the first " - " splits: "A - B - C" gives ("B - C", "A").
    return title to artist
  }

  private fun resolveFromOpenGraph(input: String): TidalTrackPageIdentity? {
    // A missing og:title or an unsplittable one yields null rather than a partial identity.
    val title = OpenGraphParser.findMetaContent(input, "og:title") ?: return null
    val split = splitArtistAndTitle(title) ?: return null
    return TidalTrackPageIdentity(
      title = split.first,
      artist = split.second,
      albumCoverUrl = OpenGraphParser.findMetaContent(input, "og:image"),
    )
  }
}
