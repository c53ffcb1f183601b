package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType

object SourceTypeChecks {
/**
 * True if [evidence] represents an attempt to find, or a
 * conclusion about, an OpenSubsonic track.
 */
internal fun isOpenSubsonic(evidence: MatchEvidence): Boolean = when (evidence) {
    is MatchEvidence.SearchAttempt ->
        evidence.searchedPlatform == SourceType.OpenSubsonic ||
            evidence.subject.isOpenSubsonic()
    is MatchEvidence.MatchAssertion ->
        evidence.left.isOpenSubsonic() || evidence.right.isOpenSubsonic()
    is MatchEvidence.MetadataField ->
        evidence.subject.isOpenSubsonic()
}

/**
 * A null key is never OpenSubsonic, so a search attempt with no subject depends only on
 * searchedPlatform. Either variant counts by its sourceType alone.
 */
private fun TrackKey?.isOpenSubsonic(): Boolean = when (this) {
    null -> false
    is TrackKey.Global ->
        sourceType == SourceType.OpenSubsonic
    is TrackKey.Local ->
        sourceType == SourceType.OpenSubsonic
}

/** Submissions go out for types that take observations, OpenSubsonic excepted (like [isOpenSubsonic]). */
internal fun SourceType.shouldSendObservation(): Boolean = supportsObservations() && this != SourceType.OpenSubsonic
}
