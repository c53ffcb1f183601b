package com.velnoro.app.domain.capture

import com.velnoro.platform.search.permalink.MusicPermalinkKind
import com.velnoro.platform.search.permalink.MusicPermalinkParser

/**
 * Parses and normalizes social-media handles from @handles and Instagram/X post URLs, and labels
 * captured posts.
 */
object SocialLinkParser {

    /**
     * The handle must match in full, so hyphens, spaces or more than 30 characters reject it.
     */
    private val HANDLE_PATTERN = Regex("[A-Za-z0-9._]{1,30}")
    private val URL_PATTERN = Regex("""^https?://([^/?#]+)/([^?#]*)""", RegexOption.IGNORE_CASE)
    private val REEL_PATTERN = Regex("""(^|/)(reel|reels|tv)/""")

    private val POST_PATH_KEYWORDS = setOf("p", "reel", "reels", "tv")
    private val RESERVED_PATHS = setOf("p", "reel", "reels", "tv", "stories", "explore", "accounts", "direct")
    private val STORY_EXCLUDED_PATHS = setOf("highlights", "direct")
    private val NON_USER_PATHS = setOf("i", "home", "intent", "search", "share", "hashtag")

    /** Returns the handle as "@handle" (surrounding spaces and one leading @ removed), or null if malformed. */
    fun normalizeHandle(handle: String?): String? {
        // Only one leading @ is removed, so "@@name" fails the pattern.
        val trimmed = handle?.trim()?.removePrefix("@")?.ifEmpty { null } ?: return null
        if (!HANDLE_PATTERN.matches(trimmed)) return null
        return "@$trimmed"
    }

    /** Pulls the author handle out of an Instagram/X post URL, normalized to "@handle". */
    fun extractHandleFromUrl(url: String?): String? {
        val match = URL_PATTERN.find(url?.trim().orEmpty()) ?: return null
        val host = match.groupValues[1].lowercase()
        val segments = match.groupValues[2].split('/').filter(String::isNotEmpty)

        val handle = when {
            host.endsWith("instagram.com") -> when {
                // Story URLs put the handle second, as in "stories/name/123". Highlights and
                // direct paths are not handles.
                segments.firstOrNull() == "stories" ->
                    segments.getOrNull(1)?.takeUnless { it in STORY_EXCLUDED_PATHS }
                // Post URLs take the form "name/p/id" or "name/reel/id", and the first segment
                // must not be a reserved path.
                segments.size >= 2 && segments[0] !in RESERVED_PATHS && segments[1] in POST_PATH_KEYWORDS ->
                    segments[0]
                else -> null
            }
            (host.endsWith("x.com") || host.endsWith("twitter.com")) ->
                if (segments.size >= 2 && segments[1] == "status" && segments[0] !in NON_USER_PATHS) {
                    segments[0]
                } else {
                    null
                }
            else -> null
        }
        return normalizeHandle(handle)
    }

    /** First handle found in the comment, then the post URL, then the supplied texts. */
    fun resolveHandle(comment: String?, url: String?, vararg texts: String): String? {
        normalizeHandle(comment)?.let { return it }
        extractHandleFromUrl(url)?.let { return it }
        // Captions and notes: the handle is read from the split caption's text.
        texts.forEach { raw ->
            val split = CaptionSplitter.split(raw)
            // The whole split text must be a bare handle, because the pattern has to match all of
            // it.
            normalizeHandle(split.text)?.let { return it }
        }
        return null
    }

    /** Short source label, e.g. "Instagram post", "X post", or an album/playlist label. */
    fun describePermalink(source: String, url: String?, caption: String?): String {
        // An album or playlist link takes priority over the platform label.
        musicPermalinkLabel(url, caption)?.let { return it }

        val path = URL_PATTERN.find(url?.trim().orEmpty())?.groupValues?.get(2).orEmpty()
        return when (source) {
            "instagram" -> when {
                // Stories are checked before reels, so a story path is never labelled a reel.
                path.startsWith("stories/") || "/stories/" in path -> "Instagram story"
                REEL_PATTERN.containsMatchIn(path) -> "Instagram reel"
                else -> "Instagram post"
            }
            "x" -> "X post"
            else -> ProviderUrls.displayNameFor(source)
        }
    }

    /** Album or playlist wording when the post links there; otherwise null. */
    private fun musicPermalinkLabel(url: String?, caption: String?): String? {
        // The post URL is tried before URLs found in the caption. The first album or playlist link
        // wins, and track links are skipped.
        val candidates = listOfNotNull(url) + MusicPermalinkParser.extractUrls(caption.orEmpty())
        val parsed = candidates.asSequence()
            .mapNotNull { MusicPermalinkParser.parse(it) }
            .firstOrNull {
                it.kind == MusicPermalinkKind.ALBUM || it.kind == MusicPermalinkKind.PLAYLIST
            } ?: return null
        val kind = if (parsed.kind == MusicPermalinkKind.ALBUM) "album" else "playlist"
        return "${parsed.sourceType.displayName()} $kind"
    }
}
