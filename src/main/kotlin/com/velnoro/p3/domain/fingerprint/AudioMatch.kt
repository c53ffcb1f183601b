package com.velnoro.p3.domain.fingerprint

/**
 * The scores of an audio match; [toVerdict] turns them into an [AudioVerdict].
 */
data class AudioMatch(
    val strength: Double,
    val coverageA: Double,
    val coverageB: Double,
    val speed: Double,
) {
    /**
     * Only forwards itself; the conversion rules are in AudioVerdict.fromMatch.
     */
    fun toVerdict(): AudioVerdict = AudioVerdict.fromMatch(this)
}
