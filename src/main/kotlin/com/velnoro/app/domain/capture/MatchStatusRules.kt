/*
 * Classifies capture match status strings, deciding which track captures need attention or count
 * as matched, and how each status is labeled.
 */
package com.velnoro.app.domain.capture

/**
 * String-based rules for interpreting capture match status values:
 * labels and classifications for display.
 */
object MatchStatusRules {
    /**
     * Only track captures qualify; any other type is never flagged.
     */
    fun needsAttention(type: String, status: String): Boolean =
        CaptureTypes.isTrack(type) && status in setOf("dangling", "awaiting_choice")

    fun isNotDismissed(status: String): Boolean = status != "dismissed"

    /**
     * A resolved track with a null or whitespace matchId does not count as matched.
     */
    fun isResolvedWithMatch(type: String, status: String, matchId: String?): Boolean =
        CaptureTypes.isTrack(type) && status == "resolved" && matchId.isNullOrBlank().not()

    /**
     * Unknown statuses show their raw value with underscores as spaces, e.g. "in_review" becomes
     * "in review".
     */
    fun statusLabel(status: String): String = when (status) {
        "dangling" -> "Needs match"
        "awaiting_choice" -> "Pick a match"
        "resolved" -> "Matched"
        "dismissed" -> "Dismissed"
        else -> status.replace('_', ' ')
    }
}
