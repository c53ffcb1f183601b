/*
 * Sums one AnalysisTimings per track, plus waited and total times, then reports truncated
 * per-track averages as a string.
 */
package com.velnoro.domain.sound

/** Accumulated per-stage timings, averaged in [summary]. */
internal class StageTimings {
    private var count = 0

    private var fetchMs = 0L

    private var decodeMs = 0L

    private var resampleMs = 0L

    private var melMs = 0L

    private var modelMs = 0L

    private var fingerprintMs = 0L

    private var waitedMs = 0L

    private var totalMs = 0L

    fun add(
        t: AnalysisTimings,
        waited: Long,
        total: Long,
    ) {
        // count is the divisor for every average, while waited and total come from the caller
        // rather than from t.
        count++
        fetchMs += t.fetchMs
        decodeMs += t.decodeMs
        resampleMs += t.resampleMs
        melMs += t.melMs
        modelMs += t.modelMs
        fingerprintMs += t.fingerprintMs
        waitedMs += waited
        totalMs += total
    }

    fun summary(): String {
        // Call only after at least one add, since each sum is divided by count; Long division
        // truncates, so 10 ms over 3 tracks reports 3.
        val n = count
        return "Average over $count tracks: ${totalMs / n} ms each" +
            " (fetch ${fetchMs / n}, decode ${decodeMs / n}, resample ${resampleMs / n}," +
            " mel ${melMs / n}, model ${modelMs / n}," +
            " fingerprint ${fingerprintMs / n}, waited ${waitedMs / n})"
    }

    fun getCount(): Int = count
}
