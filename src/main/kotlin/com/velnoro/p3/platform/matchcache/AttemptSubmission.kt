package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

/**
 * Attempt submission.
 */
@Serializable
data class AttemptSubmission(
    val sourceType: SourceType? = null,
    val sourceTrackId: String? = null,
    val platform: SourceType,
    val artist: String? = null,
    val title: String? = null,
    val album: String? = null,
    val rawQuery: String,
    val foundTrackId: String? = null,
    val foundMatchInfo: FoundMatchInfo? = null,
    val rawResponseJson: String? = null,
    val outcome: MatchOutcome,
    val searchPass: SearchPass,
    val targetType: SourceType? = null,
    val targetTrackId: String? = null,
    val trackMetadata: TrackMetadata? = null
)
