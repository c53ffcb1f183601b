/*
 * Reduces a capture source string to a key: ProviderUrls picks a platform slug and normalizes
 * known URLs, unknown ones only lose their fragment, and Instagram URLs whose path names a post or
 * story collapse to instagram:<id>, so different links to one post share a key.
 */
package com.velnoro.app.domain.capture

/**
 * Normalizes capture sources into a stable identifier.
 *
 * URLs are matched through [ProviderUrls]. Unknown platforms fall back to
 * fragment stripping. Blank or null inputs return null.
 */
object SourceIdentifier {
    fun normalizeSource(source: String?): String? {
        val trimmed = source?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val platform = ProviderUrls.detectSlug(trimmed)
        val normalizedUrl = if (platform != "unknown") {
            ProviderUrls.normalizeUrl(platform, trimmed)
        } else {
            trimmed.substringBefore("#").trim()
        }.takeIf { it.isNotEmpty() } ?: return null
        val instagramId = if (platform == "instagram") extractInstagramId(normalizedUrl) else null
        return if (instagramId != null) "instagram:$instagramId" else normalizedUrl
    }

    private fun extractInstagramId(normalizedUrl: String): String? {
        val path = toUrlPath(normalizedUrl) ?: return null
        // For a path of /p/ABC_1/ the post regex yields ABC_1, and for /stories/name/123/ the
        // stories regex yields 123; any other path gives null, so the normalized URL is returned.
        return instagramPathRegex.find(path)?.groupValues?.getOrNull(1)
            ?: storiesPathRegex.find(path)?.groupValues?.getOrNull(1)
    }

    private fun toUrlPath(normalizedUrl: String): String? {
        val noScheme = if (normalizedUrl.contains("://")) {
            normalizedUrl.substringAfter("://", "")
        } else {
            normalizedUrl
        }
        if (noScheme.isEmpty()) return null
        // With no slash after the host this is empty, giving the path /, which neither regex
        // matches.
        val pathQuery = noScheme.substringAfter("/", "")
        return "/${pathQuery.substringBefore("?").substringBefore("#")}"
    }

    private val instagramPathRegex =
        Regex("^/(?:p|reel|reels|tv)/([A-Za-z0-9_-]+)/?$", RegexOption.IGNORE_CASE)

    private val storiesPathRegex =
        Regex("^/stories/[^/]+/(\\d+)/?$", RegexOption.IGNORE_CASE)
}
