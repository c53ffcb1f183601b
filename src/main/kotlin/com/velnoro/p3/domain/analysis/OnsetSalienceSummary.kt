/*
 * Carries a minimum, maximum and average value as one immutable record.
 */
package com.velnoro.p3.domain.analysis

data class OnsetSalienceSummary(
    val min: Double,
    val max: Double,
    val average: Double,
)
