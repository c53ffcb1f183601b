package com.velnoro.app.domain.capture

import java.util.Locale

/**
 * Host-based provider registry for captured URLs.
 *
 * Uses simple string checks against a known provider list rather than regex.
 */
object ProviderUrls {

    private data class ProviderEntry(
        val slug: String,
        val displayName: String,
        val hosts: Set<String>,
    )

    private val providers = listOf(
        ProviderEntry(
            slug = "instagram",
            displayName = "Instagram",
            hosts = setOf("instagram.com", "www.instagram.com", "m.instagram.com"),
        ),
        ProviderEntry(
            slug = "x",
            displayName = "X",
            hosts = setOf(
                "x.com", "www.x.com",
                "twitter.com", "www.twitter.com", "mobile.twitter.com",
            ),
        ),
        ProviderEntry(
            slug = "tiktok",
            displayName = "TikTok",
            hosts = setOf("tiktok.com", "www.tiktok.com", "vm.tiktok.com"),
        ),
        ProviderEntry(
            slug = "youtube",
            displayName = "YouTube",
            hosts = setOf("youtube.com", "www.youtube.com", "youtu.be", "m.youtube.com"),
        ),
    )

    private val hostToSlug: Map<String, String> = buildMap {
        /**
         * A host listed under two providers would map to the later entry.
         */
        for (p in providers) for (h in p.hosts) put(h, p.slug)
    }

    /**
     * Detects a provider slug from a URL using host-based string matching.
     * Returns "unknown" if no provider matches.
     */
    fun detectSlug(url: String): String {
        // Input with no scheme and no dot yields null here, so free text such as "hello" is
        // reported as "unknown".
        val host = extractHost(url) ?: return "unknown"
        return hostToSlug[host.lowercase(Locale.ROOT)] ?: "unknown"
    }

    /**
     * Returns the human-readable provider display name for a slug.
     * Returns the slug itself capitalized if unknown, or "Unknown" if it is blank.
     */
    fun displayNameFor(slug: String): String {
        val provider = providers.find { it.slug == slug }
        if (provider != null) return provider.displayName
        val cap = if (slug.isNotEmpty()) {
            // Only the first character changes, so "soundcloud" gives "Soundcloud".
            slug[0].let { c ->
                if (c.isLowerCase()) c.titlecase() else c.toString()
            } + slug.substring(1)
        } else slug
        // An empty or whitespace-only slug gives "Unknown".
        return cap.ifBlank { "Unknown" }
    }

    /**
     * Normalizes a URL for canonical storage.
     * X URLs become x.com without query or fragment; Instagram URLs drop the
     * fragment and tracking params; other providers only drop the fragment.
     */
    fun normalizeUrl(slug: String, url: String): String =
        when (slug) {
            "x" -> normalizeTwitter(url)
            "instagram" -> stripTrackingParams(ensureScheme(url.trim().substringBefore("#")))
            else -> url.trim().substringBefore("#")
        }

    /**
     * Returns a nullable normalized URL. Blank/null input returns null.
     */
    fun normalizeUrlOrNull(slug: String, url: String?): String? {
        if (url.isNullOrBlank()) return null
        return normalizeUrl(slug, url.trim())
    }

    private fun normalizeTwitter(url: String): String {
        var u = url.trim()
        if (!u.startsWith("http://", ignoreCase = true) &&
            !u.startsWith("https://", ignoreCase = true)
        ) {
            u = "https://$u"
        }
        u = u
            .replace("://twitter.com", "://x.com")
            .replace("://www.twitter.com", "://x.com")
            .replace("://mobile.twitter.com", "://x.com")
        u = u.substringBefore("#")
        u = u.substringBefore("?")
        return u
    }

    private val trackingParams = setOf(
        "igsh", "igshid", "stkn",
        "utm_source", "utm_medium", "utm_campaign", "utm_content", "utm_term",
        "utm", "fbclid",
    )

    private fun ensureScheme(url: String): String =
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) "https://$url" else url

    private fun stripTrackingParams(url: String): String {
        val q = url.indexOf('?')
        if (q < 0) return url
        val base = url.substring(0, q)
        val query = url.substring(q + 1)
        // Names match case-insensitively and empty pieces from "&&" are dropped. Example:
        // "?IGSH=z&id=5&" keeps only "id=5"; if nothing is kept, the "?" goes too.
        val kept = query.split("&").filter { part ->
            part.isNotBlank() && part.substringBefore("=").lowercase(Locale.ROOT) !in trackingParams
        }
        return if (kept.isEmpty()) base else "$base?${kept.joinToString("&")}"
    }

    /**
     * Extracts the host portion from a URL without regex or URI parsing.
     * Handles scheme, user info, port, path, query, and fragment.
     */
    private fun extractHost(url: String): String? {
        var u = url.trim()
        if (!u.startsWith("http://", ignoreCase = true) &&
            !u.startsWith("https://", ignoreCase = true)
        ) {
            if (!u.contains(".")) return null
            u = "https://$u"
        }
        val afterScheme = u.substringAfter("://", "")
        if (afterScheme.isEmpty()) return null
        val host = afterScheme
            .substringBefore("/")
            .substringBefore("?")
            .substringBefore("#")
            .substringAfterLast("@")
            .substringBefore(":")
        return host.ifEmpty { null }
    }
}
