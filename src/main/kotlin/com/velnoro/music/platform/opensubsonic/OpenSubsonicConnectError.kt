package com.velnoro.music.platform.opensubsonic

/** Why connecting a music server or one of its accounts failed. */
enum class OpenSubsonicConnectError {
    /** The server did not answer. */
    Unreachable,

    /** The server answered, but not as a Subsonic server. */
    NotASubsonicServer,

    /** The server refused the username and password or key. */
    Rejected,

    /** The server does not take API keys. */
    ApiKeyUnsupported,

    /** The Funkwhale sign-in does not act as this user. */
    FunkwhaleTokenRejected,

    /** Bandcamp full access is not offered. */
    BandcampUnavailable,
}
