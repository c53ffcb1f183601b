package com.velnoro.music.platform.opensubsonic

/** The server software behind an OpenSubsonic source, as its `type` reports it. */
enum class MusicServerBrand {
    Navidrome,
    Funkwhale,
    Ampache,
}
