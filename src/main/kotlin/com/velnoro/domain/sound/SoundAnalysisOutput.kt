package com.velnoro.domain.sound

/** What a sound analysis produces: the embedding profile, the audio fingerprint, or both. */
enum class SoundAnalysisOutput {
    PROFILE,
    FINGERPRINT,
}
