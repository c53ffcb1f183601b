package com.velnoro.music.platform

/** Why connecting the public Bandcamp profile failed. */
enum class BandcampProfileConnectError {
    /** No fan profile under that username. */
    NotFound,

    /** The profile belongs to another account than the signed-in one. */
    OtherAccount,
}
