/*
 * Serializable result of an attempt report, in which tangleId decodes as null when its key is
 * missing.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
data class AttemptReportResult(
    val attemptId: String,
    val tangleId: String? = null,
)
