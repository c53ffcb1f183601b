/*
 * Holds shared playback helpers: a blank TrackInfo that PlaybackResolver.findCandidate places in
 * its one-source stub track, and a check that sorts mechanisms by kind.
 */
package com.velnoro.streaming.domain.playback

import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.TrackInfo

/** Shared empty [TrackInfo] used when synthesising one-shot candidates. */
val emptyTrackInfo: TrackInfo = TrackInfo(
    "",
    listOf(Artist("")),
    null,
    null,
    emptyList(),
    null,
    null,
    null,
    null,
    null,
)

/**
 * Any mechanism outside the four listed, such as the overlays, WebWindow or ExternalOpen, gives
 * false.
 */
fun isDirectAudio(mechanism: PlaybackMechanism): Boolean = when (mechanism) {
    PlaybackMechanism.LocalFile,
    PlaybackMechanism.BandcampStream,
    PlaybackMechanism.SubsonicStream,
    PlaybackMechanism.WebAudio,
    -> true
    else -> false
}
