/*
 * Turns media URLs into absolute ones: resolveMediaUrl drops the static placeholder asset, keeps
 * http(s) URLs, and joins relative ones to the origin of a base URL, which callers can choose with
 * defaultBaseUrlFor from the media host and a context page.
 */
package com.velnoro.app.domain.capture

import java.util.Locale

/**
 * Resolves relative media URLs against a base origin so they can be fetched
 * from an absolute URL. Pure URL string manipulation.
 */
object UrlResolver {
    fun resolveMediaUrl(url: String?, baseUrl: String?): String? {
        val trimmed = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (isStaticAsset(trimmed)) return null
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true)
        ) {
            // Without a base origin a relative URL cannot be resolved, so null is returned; URLs
            // containing mediaproxy never get one.
            val base = baseOriginFor(baseUrl, trimmed) ?: return null
            return if (trimmed.startsWith("/")) {
                "${base.trimEnd('/')}$trimmed"
            } else {
                "${base.trimEnd('/')}/${trimmed}"
            }
        }
        return trimmed
    }

    fun isStaticAsset(url: String): Boolean {
        val path = url.substringAfter("://", url).substringAfter('/', url).lowercase(Locale.ROOT)
        return path == "static/kittygram.png" || path.endsWith("/static/kittygram.png")
    }

    fun defaultBaseUrlFor(mediaUrl: String, contextUrl: String?): String? {
        val domain = runCatching { mediaUrl.substringAfter("://", mediaUrl).substringBefore('/') }
            .getOrDefault("")
            .lowercase(Locale.ROOT)
        // Branch order matters: the listed first-party hosts and .r2.dev return null before the
        // Instagram and X substring tests, which prefer a matching context URL and otherwise use
        // that platform's home page.
        return when {
            domain.isEmpty() -> contextUrl
            domain == "media-dev.studio.example" || domain == "media.studio.example" || domain.endsWith(".r2.dev") -> null
            domain.contains("instagram") || domain.contains("cdninstagram") || domain.contains("fbcdn") -> {
                val ctx = contextUrl?.takeIf { it.contains("instagram.com", ignoreCase = true) }
                ctx ?: "https://www.instagram.com/"
            }
            domain.contains("twimg") || domain.contains("twitter.com") || domain.contains("x.com") -> {
                val ctx = contextUrl?.takeIf {
                    it.contains("twitter.com", ignoreCase = true) || it.contains("x.com", ignoreCase = true)
                }
                ctx ?: "https://x.com/"
            }
            else -> contextUrl
        }
    }

    private fun baseOriginFor(baseUrl: String?, mediaUrl: String): String? {
        if (mediaUrl.contains("mediaproxy", ignoreCase = true)) return null
        if (baseUrl.isNullOrBlank()) return null
        return extractOrigin(baseUrl)
    }

    private fun extractOrigin(url: String): String? {
        val trimmed = url.trim()
        val withScheme = when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            // A bare host such as site.com/x gets https prepended; a string without a dot is not
            // treated as a URL.
            trimmed.contains(".") -> "https://$trimmed"
            else -> return null
        }
        val withoutScheme = withScheme.substringAfter("://", "")
        if (withoutScheme.isEmpty()) return null
        val host = withoutScheme.substringBefore("/").substringBefore("?").substringBefore("#")
        return withScheme.substringBefore("://", "https") + "://" + host
    }
}
