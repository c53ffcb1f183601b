package com.velnoro.domain.sound

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.streaming.domain.playback.PlaybackMechanism
import com.velnoro.streaming.domain.playback.PlaybackResolver

/**
 * Decides where a track's audio plays from by reusing the candidates of
 * [PlaybackResolver].
 */
class SoundAudioResolver(
    private val playbackSource: PlaybackResolver,
) {
    /**
     * The playable candidate whose [SoundAudioKind] comes first, or null when
     * no candidate is playable.
     */
    fun pickAudio(track: EntangledTrack): SoundAudioChoice? =
        playbackSource.buildCandidates(track).mapNotNull { candidate ->
            when (candidate.mechanism) {
                // Local files are kept whatever their handle. Among all kept choices the lowest
                // SoundAudioKind ordinal wins, so reordering that enum changes priority. Ties go
                // to the earliest candidate.
                PlaybackMechanism.LocalFile ->
                    SoundAudioChoice(SoundAudioKind.FILE, candidate.handle)

                // Carry the source's id along with the stream.
                PlaybackMechanism.BandcampStream ->
                    candidate.handle.takeIf { it.isNotEmpty() }?.let {
                        // Empty handles are dropped, and the source's id travels with the stream.
                        SoundAudioChoice(SoundAudioKind.BANDCAMP_STREAM, it, candidate.trackSource.idAtSource)
                    }

                // Only a numeric handle plays as a preview.
                PlaybackMechanism.AppleMusicOverlay ->
                    candidate.handle.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
                        ?.let { SoundAudioChoice(SoundAudioKind.PREVIEW, it) }

                // Any other mechanism has no playable audio here.
                else -> null
            }
        }.minByOrNull { it.kind.ordinal }
}
