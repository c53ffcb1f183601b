package com.velnoro.platform.search.permalink

import com.velnoro.p3.logging.HtmlEntityDecoder

/**
 * Small HTML-metadata parsing primitives shared across resolver implementations.
 */
internal object OpenGraphParser {

  /**
   * Extracts Open Graph title/description metadata from a page's HTML.
   *
   * @return a [SpotifyOpenGraphMetadata] whose [SpotifyOpenGraphMetadata.title] is null when the
   *   og:title tag is absent and whose [SpotifyOpenGraphMetadata.artist] is derived from og:description.
   */
  fun parse(html: String): SpotifyOpenGraphMetadata {
    val title = findMetaContent(html, "og:title")
    val description = findMetaContent(html, "og:description")
    val artist = description?.let(::extractArtist)
    return SpotifyOpenGraphMetadata(title = title, artist = artist)
  }

  /**
   * Tries property-before-content, then content-before-property. The \1 backreference ends the
   * value at its opening quote, so a double-quoted "Rock 'n' Roll" stays whole.
   */
  fun findMetaContent(html: String, property: String): String? {
    val escaped = Regex.escape(property)
    val match =
        Regex(
                "property=[\"']$escaped[\"'][^>]*?content=([\"'])(.*?)\\1",
                RegexOption.IGNORE_CASE,
            )
            .find(html)
            ?: Regex(
                    "content=([\"'])(.*?)\\1[^>]*?property=[\"']$escaped[\"']",
                    RegexOption.IGNORE_CASE,
                )
                .find(html)
    // Entities are decoded before trimming. Whitespace-only content becomes null, the same as a
    // missing tag.
    val value = match?.groupValues?.get(2)?.let { HtmlEntityDecoder.decode(it)?.trim() }
    return value?.takeIf { it.isNotEmpty() }
  }

  // The artist is the first '·'-delimited token of og:description.
  fun extractArtist(description: String): String? {
    val artist = description.split('·').firstOrNull()?.trim().orEmpty()
    // An empty first token yields null, as does "Song" or "Album" in any case. So "Album · Foo"
    // gives null.
    return artist.takeIf { it.isNotEmpty() && !it.equals("Song", ignoreCase = true) && !it.equals("Album", ignoreCase = true) }
  }
}
