/*
 * Recognizes captures that came from typed text, either as a sync payload whose sourcePlatform is
 * text or as an extraction whose decoded provenance list starts with client:text, and pulls the
 * trimmed URL or second provenance value from them; it also rescores search candidates against the
 * query text.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.data.sync.CaptureLocalTrackPayload

object TextCaptureHelper {
    fun isTextPayload(payload: CaptureLocalTrackPayload?): Boolean =
        payload?.sourcePlatform == "text"

    fun isTextProvenance(entity: CaptureExtractionEntity): Boolean =
        CaptureMapper.decodeProvenance(entity.provenanceJson).firstOrNull() == "client:text"

    fun getTextCanonicalUrl(payload: CaptureLocalTrackPayload?): String? {
        val p = payload?.takeIf { isTextPayload(it) } ?: return null
        return p.canonicalUrl?.trim()?.takeIf { !it.isEmpty() }
    }

    fun getTextProvenanceValue(entity: CaptureExtractionEntity): String? {
        val values = CaptureMapper.decodeProvenance(entity.provenanceJson)
        if (values.firstOrNull() != "client:text") return null
        return values.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun withMatchScores(query: String?, candidates: List<CapturePlatformSearchCandidate>): List<CapturePlatformSearchCandidate> {
        // A null or blank query yields an empty list rather than the unscored candidates;
        // otherwise order is kept and each score is replaced by QueryScorer's result.
        if (query.isNullOrBlank() || candidates.isEmpty()) return emptyList()
        return candidates.map { candidate ->
            candidate.copy(
                score = QueryScorer.score(
                    query,
                    candidate.title,
                    candidate.artists,
                ).score,
            )
        }
    }
}
