package com.velnoro.streaming.domain.playback

/**
 * How a [PlaybackCandidate] is played, in the priority order of [PlaybackResolver].
 */
enum class PlaybackMechanism {
    LocalFile,
    BandcampStream,
    SubsonicStream,
    WebAudio,
    SoundcloudOverlay,
    RekordboxSoundcloudOverlay,
    RekordboxTidalOverlay,
    YoutubeOverlay,
    SpotifyOverlay,
    TidalOverlay,
    AppleMusicOverlay,
    WebWindow,
    ExternalOpen,
}
