/*
 * Serializable reply holding a single ok flag, which defaults to true when absent from input.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureMatchHintsReportResponse(
    val ok: Boolean = true,
)
