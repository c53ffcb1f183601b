package com.velnoro.platform.search.permalink

import com.velnoro.djlibrary.domain.core.SourceType

/** Shared helpers used by more than one resolver/source. */
object PermalinkUtils {
    /** A real (nonzero) numeric id. */
    fun isNonZeroId(s: String) = s.matches("""^\d+$""".toRegex()) && s.trimStart('0').isNotEmpty()

    /**
     * The Bandcamp track permalink for a pasted link: the parsed canonical URL if the input names a
     * Bandcamp track page, else null.
     */
    fun extractTrackUrl(url: String?): String? {
        // Null or non-http input returns null without parsing; the scheme check ignores case, so
        // "HTTPS" passes.
        val trimmed = url?.trim()?.takeIf { it.startsWith("http", ignoreCase = true) } ?: return null
        val m = MusicPermalinkParser.parse(trimmed) ?: return null
        // Album pages and other sources also give null.
        return if (m.sourceType == SourceType.Bandcamp && m.kind == MusicPermalinkKind.TRACK) m.canonicalUrl else null
    }
}
