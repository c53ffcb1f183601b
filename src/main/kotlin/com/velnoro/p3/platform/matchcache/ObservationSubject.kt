/*
 * Identifies what an observation concerns: a scope and source type, optionally narrowed by track
 * or local subject ids.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

/**
 * Both ids default to null, so decoding accepts input without them.
 */
@Serializable
data class ObservationSubject(
    val scope: ObservationSubjectScope,
    val sourceType: SourceType,
    val sourceTrackId: String? = null,
    val localSubjectId: String? = null,
)
