/*
 * Turns a ProgressiveCaptureRow into user-facing strings: a status label, an error message, a
 * display title and artists, plus percent formatting and search filtering. displayTitle and
 * displayArtists both prefer the highest-scoring platform candidate from bestCandidate, then fall
 * back to the row's own title, raw text or artists. isPlaceholder decides which texts are too weak
 * to show as a title. isSameHandle hides artist text that equals the author's handle, resolved
 * through SocialLinkParser. The object keeps no mutable state; its private values are fixed lookup
 * tables.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.domain.capture.ProgressiveCaptureRow
import com.velnoro.p3.domain.capture.CaptureProgressPhase

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate

/** User-facing capture copy and formatting helpers. */
object CaptureTexts {

    fun isAccountRequired(r: ProgressiveCaptureRow): Boolean =
        r.parseErrorCode == "capture_account_required"

    /**
     * Only retryable rows get a message. A timed-out parse wait wins over any error code, and any
     * code not listed gets the generic text.
     */
    fun errorMessage(r: ProgressiveCaptureRow): String? {
        if (!r.retryable) return null
        if (r.parseWaitTimedOut) {
            return "Reading this post took too long."
        }
        return when (r.parseErrorCode) {
            "rate_limited" -> "Too many captures at once. Try again in a bit."
            "capture_invalid_url" -> "This link doesn't point to a post we can read."
            "capture_collection_unreadable" -> "We couldn't read the tracks of this album or playlist."
            "capture_unreadable_share" -> "We couldn't read what was shared. Try sharing the link instead."
            "capture_share_not_sent" -> "This share never reached Tangle. Share it again."
            "capture_collection_not_found" -> "This album or playlist is private or no longer exists."
            "x_fetch_failed", "instagram_fetch_failed",
            "capture_no_client_evidence",
            -> "We couldn't open this post. It may be private, deleted or blocked for us."
            else -> "Something went wrong while reading this post."
        }
    }

    /**
     * Names are trimmed and blank ones dropped, so [" A ", "", "B"] gives "A, B". With no names
     * left, the trimmed fallback is used, and "Unknown artist" only when that is blank too;
     * displayArtists compares against this exact literal.
     */
    fun formatArtists(artists: List<String>, fallback: String?): String {
        val joined = artists.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")
        if (joined.isNotEmpty()) return joined
        val hint = fallback?.trim().orEmpty()
        if (hint.isNotEmpty()) return hint
        return "Unknown artist"
    }

    fun displayTitle(r: ProgressiveCaptureRow): String {
        val empty = CaptureTypes.isEmptySlide(r.extractionKind ?: "")
        val bestTitle = bestCandidate(r)?.title?.trim()?.takeIf { t -> t.isNotEmpty() && !isPlaceholder(t) }
        val captureTitle = r.title?.trim()?.takeIf { it.isNotEmpty() && !isPlaceholder(it) }
        // Raw text is a title fallback only for providers outside PLATFORM_NAMES.
        val rawTitleFallback = r.rawText?.trim()?.takeIf { it.isNotEmpty() && !isPlaceholder(it) }
            ?.takeIf { !isPlatformProvider(r) }
        // Branch order matters: account-required and group parents win first, and empty slides
        // never fall through to raw text or the URL.
        return when {
            isAccountRequired(r) -> "Cannot parse this without an account"
            r.isGroupParent -> "${r.childCount} tracks"
            empty -> bestTitle ?: captureTitle ?: "No matches"
            bestTitle != null -> bestTitle
            captureTitle != null -> captureTitle
            rawTitleFallback != null -> rawTitleFallback
            r.resolved -> "No matches"
            // Relies on phase ordering, so P0 and P1 both take this branch. "host/p/abc" shows
            // "abc", unless the segment is itself a placeholder.
            r.phase <= CaptureProgressPhase.P1 -> {
                val tail = extractLastPathSegment(r.sourceUrl)
                if (tail != null && !isPlaceholder(tail)) tail
                else "Captured post"
            }
            else -> "Unidentified content"
        }
    }

    /**
     * Matched exactly and case-sensitively against the row's provider.
     */
    private val PLATFORM_NAMES = setOf("instagram", "x", "tiktok")

    fun isPlatformProvider(r: ProgressiveCaptureRow): Boolean =
        r.provider in PLATFORM_NAMES

    /**
     * An empty string hides the artist line, so each early return below suppresses artists rather
     * than reporting an error.
     */
    fun displayArtists(r: ProgressiveCaptureRow): String {
        val empty = CaptureTypes.isEmptySlide(r.extractionKind ?: "")
        if (empty) return ""
        val joined = bestCandidate(r)?.artists.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")
        if (joined.isNotEmpty()) {
            return if (isSameHandle(joined, r)) "" else joined
        }
        // A best candidate with no usable artists hides artists instead of falling back to the
        // row's own artists.
        if (bestCandidate(r) != null) return ""
        if (r.resolved && r.artists.isEmpty()) return ""
        if (r.phase <= CaptureProgressPhase.P1) return ""
        val fallback = formatArtists(r.artists, r.authorHandle)
        // An author handle used as fallback stays visible; it is hidden only when real row artists
        // equal the handle.
        if (r.artists.isNotEmpty() && isSameHandle(fallback, r)) return ""
        if (fallback == "Unknown artist" && !r.title.isNullOrBlank()) return ""
        return fallback
    }

    /**
     * Returns null for no candidates; on equal scores maxByOrNull keeps the first.
     */
    fun bestCandidate(r: ProgressiveCaptureRow): CapturePlatformSearchCandidate? =
        r.platformCandidates.maxByOrNull { it.score }

    private fun isSameHandle(artist: String, r: ProgressiveCaptureRow): Boolean {
        // The handle comes from authorHandle, rawText or captionSnippet; if none resolves, nothing
        // counts as the same handle.
        val handle = cleanTextWith(r.authorHandle, r.rawText, r.captionSnippet) ?: return false
        val h = handle.trimStart('@').lowercase()
        // Leading "@" and case are ignored, so "@DJ" matches "dj".
        val a = artist.trim().trimStart('@').lowercase()
        return h == a
    }

    fun cleanText(raw: String?): String? = SocialLinkParser.normalizeHandle(raw)

    fun cleanTextWith(raw: String?, vararg candidates: String?): String? =
        SocialLinkParser.resolveHandle(raw, null, *candidates.filterNotNull().toTypedArray())

    /**
     * Matches schemeless links to the listed hosts that have a path, checked against lowercased
     * text.
     */
    private val URL_PATTERN = Regex(
        "^(?:t\\.co|bit\\.ly|goo\\.gl|tinyurl\\.com|buff\\.ly|ow\\.ly|" +
            "x\\.com|twitter\\.com|instagram\\.com|" +
            "soundcloud\\.com|open\\.spotify\\.com)/.+",
    )

    private val ORIGINAL_AUDIO_LABELS = setOf(
        "original audio", "original sound",
        "original audiov", "sonido original",
        "suono originale", "son original",
        "audio original", "sound original",
    )

    fun isPlaceholder(text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty()) return true
        // A single token such as "@name" is a placeholder, but "@ name" is not, because whitespace
        // follows the "@".
        if (t.startsWith("@") && t.removePrefix("@").none { it.isWhitespace() }) return true
        if (CaptionSplitter.isMentionOnly(t)) return true
        if (CaptionSplitter.isHashtagLine(t)) return true
        val lower = t.lowercase()
        if (lower in ORIGINAL_AUDIO_LABELS) return true
        if (lower.startsWith("http://") || lower.startsWith("https://")) return true
        if (lower.contains("://")) return true
        if (lower.startsWith("www.")) return true
        if (URL_PATTERN.matches(lower)) return true
        // Eight or more digits, e.g. "12345678", counts as a placeholder; "1234567" does not.
        if (t.length >= 8 && t.all { it.isDigit() }) return true
        return false
    }

    fun extractLastPathSegment(raw: String?): String? {
        if (raw == null) return null
        val t = raw.trim()
        if (t.isEmpty()) return null
        // Text without "://" is used whole. The path starts after the first slash, and trailing
        // slashes are trimmed, so "host/p/abc/" gives "abc" and "host" gives null.
        val afterScheme = t.substringAfter("://", t)
        val path = afterScheme.substringAfter('/', "")
        val segment = path.trim('/').substringAfterLast('/')
        return segment.takeIf { it.isNotBlank() }
    }

    /**
     * Earlier checks win: account, retry, resolved, classifying, then searching; only after those
     * does the phase pick the label.
     */
    fun statusLabel(r: ProgressiveCaptureRow): String = when {
        isAccountRequired(r) -> "Needs account"
        r.retryable -> "Couldn't read this post"
        r.resolved -> "No matches"
        r.isClassifying -> "Captured"
        r.needsFullParse || r.phase == CaptureProgressPhase.P4 -> "Searching"
        else -> when (r.phase) {
            CaptureProgressPhase.P0 -> "Captured"
            CaptureProgressPhase.P1 -> "Loading post"
            CaptureProgressPhase.P2 -> "Enriching"
            CaptureProgressPhase.P3, CaptureProgressPhase.P6 -> MatchStatusRules.statusLabel(r.captureStatus)
            CaptureProgressPhase.P5 -> "Matches"
            else -> MatchStatusRules.statusLabel(r.captureStatus)
        }
    }

    fun formatPercent(v: Double?): String {
        // Null, NaN and negative values render empty. Others are clamped to 0..1 and truncated, so
        // 0.876 gives "87%" and 1.5 gives "100%".
        if (v == null || v.isNaN() || v < 0) return ""
        val n = (v.coerceIn(0.0, 1.0) * 100).toInt()
        return "$n%"
    }

    fun matchesQuery(
        query: String,
        title: String,
        artist: String,
        album: String?,
        handle: String,
        caption: String,
        rawText: String,
        sourceUrl: String?,
    ): Boolean {
        // A blank query matches every row. Otherwise the match is a case-insensitive substring
        // test, and a null album or sourceUrl is skipped.
        if (query.isBlank()) return true
        val q = query.trim().lowercase()
        return listOfNotNull(title, artist, album, handle, caption, rawText, sourceUrl)
            .any { it.lowercase().contains(q) }
    }
}
