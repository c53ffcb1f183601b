package com.velnoro.p3.data.room.entities

/**
 * Room mirror of the domain `SourceType`. Constant names match the domain enum one for one (the
 * mappers convert by name), and [id] is the text stored in the `source_type`/`source` columns.
 */
enum class SourceTypeEntity(val id: String) {
    Tangle("Tangle"),
    Rekordbox("Rekordbox"),
    Soundcloud("Soundcloud"),
    Spotify("Spotify"),
    YouTube("YouTube"),
    Bandcamp("Bandcamp"),
    Discogs("Discogs"),
    AppleMusic("AppleMusic"),
    Vinyl("Vinyl"),
    RekordboxSoundcloud("RekordboxSoundcloud"),
    RekordboxTidal("RekordboxTidal"),
    RekordboxBeatport("RekordboxBeatport"),
    RekordboxBeatsource("RekordboxBeatsource"),
    Tidal("Tidal"),
    SpotifyCsv("SpotifyCsv"),
    OpenSubsonic("OpenSubsonic"),
    Web("Web"),
    LocalFolder("LocalFolder"),
    ExternalHarddrive("ExternalHarddrive"),
    USB("USB"),
    CD("CD"),
    RekordboxFile("RekordboxFile"),
    ITunes("ITunes"),
    ITunesFile("ITunesFile"),
}
