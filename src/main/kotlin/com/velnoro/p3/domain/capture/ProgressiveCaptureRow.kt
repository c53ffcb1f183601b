/*
 * Holds one capture row's parse, extraction and platform-search state, and derives the flags that
 * decide how the row is keyed, whether it is finished, saveable or retryable, and whether it still
 * needs a full parse. The derived properties build on each other: resolved reads isClassifying,
 * and readyToSave and needsFullParse both start from resolved.
 */
package com.velnoro.p3.domain.capture
import com.velnoro.app.domain.capture.CaptureTypes
import com.velnoro.app.domain.capture.SearchState
import com.velnoro.app.domain.capture.TrackLabelFormatter.formatTrackLabel

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.api.capture.CaptureRouting
import com.velnoro.p3.api.capture.ParseStatusRules

data class ProgressiveCaptureRow(
    val postId: String,
    val extractionId: String? = null,
    val contentHashHex: String? = null,
    val provider: String,
    val sourceUrl: String? = null,
    val rawText: String? = null,
    val createdAtMs: Long,
    val userStatus: String,
    val parseStatus: String? = null,
    val parseErrorCode: String? = null,
    val parseIntent: String? = null,
    val authorHandle: String? = null,
    val captionSnippet: String? = null,
    val previewImageKey: String? = null,
    val extractionKind: String? = null,
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val isrc: String? = null,
    val confidence: Double? = null,
    val extractionStateStatus: String? = null,
    val savedTrackSyncId: String? = null,
    val platformCandidates: List<CapturePlatformSearchCandidate> = emptyList(),
    val searchedPlatforms: List<String> = emptyList(),
    val searchState: SearchState? = null,
    val phase: CaptureProgressPhase = CaptureProgressPhase.P0,
    val slideIndex: Int? = null,
    val slideCount: Int? = null,
    val parseWaitTimedOut: Boolean = false,
    val isGroupParent: Boolean = false,
    val isGroupChild: Boolean = false,
    val childCount: Int = 0,
) {
    /**
     * Prefixing group parents keeps their key apart from a row with no extractionId that falls
     * back to the same postId. For example, postId p1 gives "group:p1" for the parent and "p1" for
     * that row.
     */
    val rowKey: String
        get() = when {
            isGroupParent -> "group:$postId"
            else -> extractionId ?: postId
        }

    /**
     * The order matters here. Empty slides and finished searches are checked before the group and
     * extraction checks, so an extraction row whose search is Ready with no candidates still
     * counts as resolved.
     */
    val resolved: Boolean
        get() = when {
            CaptureTypes.isEmptySlide(extractionKind.orEmpty()) -> true
            searchState == SearchState.TimedOut || searchState == SearchState.NoProviders -> true
            searchState is SearchState.Ready && platformCandidates.isEmpty() -> true
            isGroupParent -> false
            extractionId != null -> false
            isClassifying -> false
            parseWaitTimedOut -> true
            parseStatus == "parsed" || parseStatus == "failed" -> true
            else -> false
        }

    /**
     * A resolved row that carries an extractionId is not saveable unless its kind is an empty
     * slide.
     */
    val readyToSave: Boolean
        get() = resolved && !(extractionId != null && !CaptureTypes.isEmptySlide(extractionKind.orEmpty()))

    val isDismissed: Boolean get() = userStatus == "dismissed"

    val retryable: Boolean
        get() = when {
            isGroupParent || extractionId != null || isClassifying -> false
            parseWaitTimedOut -> true
            // A failed parse can be retried unless it failed with capture_account_required.
            parseStatus == "failed" -> parseErrorCode != "capture_account_required"
            else -> false
        }

    /**
     * A row is classifying only while it has neither an extractionId nor a parse status.
     */
    val isClassifying: Boolean get() = parseIntent == "CLASSIFY" && extractionId == null && parseStatus == null

    val slideProgress: String? get() = formatTrackLabel(slideIndex, slideCount, extractionKind)

    val captureStatus: String
        get() = when {
            isDismissed -> "dismissed"
            // Saved state, or a non-blank sync id, takes precedence over pending candidates.
            extractionStateStatus == "saved" || !savedTrackSyncId.isNullOrBlank() -> "resolved"
            platformCandidates.isNotEmpty() -> "awaiting_choice"
            else -> "dangling"
        }

    val needsFullParse: Boolean
        get() {
            if (isClassifying || parseWaitTimedOut || isGroupParent) return false
            if (resolved) return false
            // Enum comparison follows declaration order, so phases from P3 onward skip the full
            // parse.
            if (phase >= CaptureProgressPhase.P3) return false
            if (ParseStatusRules.isParseTerminal(parseStatus)) return true
            // When no status exists yet, the row needs a full parse only if its intent normalizes
            // to FULL.
            return parseStatus == null && parseIntent != null && CaptureRouting.normalizeMode(parseIntent) == "FULL"
        }
}
