/*
 * Snapshot value: a running flag plus optional progress and message texts, defaulting false and
 * null.
 */
package com.velnoro.domain.sound

data class SoundSimilarityDevState(
    val running: Boolean = false,
    val progress: String? = null,
    val message: String? = null,
)
