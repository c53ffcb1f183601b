package com.velnoro.p3.platform.tidal.api

/**
 * Thrown when TIDAL refuses adding to a playlist with a 409 Conflict.
 */
class PlaylistConflictException(
    playlistId: String,
    cause: Throwable,
) : Exception(
        "TIDAL refused adding to playlist $playlistId (409): ${cause.message}",
        cause,
    )
