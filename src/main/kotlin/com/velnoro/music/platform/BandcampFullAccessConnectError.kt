package com.velnoro.music.platform

/** Why connecting Bandcamp full access failed. */
enum class BandcampFullAccessConnectError {
    /** Full access is off, or Bandcamp could not be reached. */
    Unavailable,

    /** Bandcamp refused the username and password. */
    Rejected,

    /** The credentials belong to another account than the connected collection. */
    DifferentAccount,
}
