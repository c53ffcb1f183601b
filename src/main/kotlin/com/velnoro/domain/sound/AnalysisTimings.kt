package com.velnoro.domain.sound

/** Milliseconds spent in each stage of one sound analysis. */
data class AnalysisTimings(
    val fetchMs: Long,
    val decodeMs: Long,
    val resampleMs: Long,
    val melMs: Long,
    val modelMs: Long,
    val fingerprintMs: Long,
) {
    /** Sum of all stages. */
    val totalMs: Long get() = fetchMs + decodeMs + resampleMs + melMs + modelMs + fingerprintMs
}
