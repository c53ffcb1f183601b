/*
 * Classifies a string as an Instagram post link or an X/Twitter status link by trimming and
 * lowercasing it, then testing host substrings and path patterns; isSocialMediaLink is true when
 * either check passes.
 */
package com.velnoro.app.domain.capture

import java.util.Locale

/**
 * Detects social-media post URLs in text.
 */
object SocialLinkDetector {
    private val httpUrlRegex = Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE)

    fun isSocialMediaLink(text: String): Boolean =
        isInstagramPostUrl(text) || isTwitterStatusUrl(text)

    fun isInstagramPostUrl(text: String): Boolean {
        val t = text.trim().lowercase(Locale.ROOT)
        if (!t.contains("instagram.com")) return false
        // Rejects text where instagram.com is followed by non-slash characters and then a dot,
        // such as instagram.com.other.net/p/x, before the path test runs.
        val disqualified = Regex("instagram\\.com[^/]+\\.").containsMatchIn(t)
        if (disqualified) return false
        val path = Regex("instagram\\.com/(p|reel|reels|tv)/").containsMatchIn(t)
        return path
    }

    fun isTwitterStatusUrl(text: String): Boolean {
        val t = text.trim().lowercase(Locale.ROOT)
        val isTwitter =
            t.contains("x.com") || t.contains("twitter.com") || t.contains("mobile.twitter.com")
        if (!isTwitter) return false
        return Regex("/(?:[^/]+/)?status/\\d+").containsMatchIn(t) ||
            Regex("/i/status/\\d+").containsMatchIn(t)
    }
}
