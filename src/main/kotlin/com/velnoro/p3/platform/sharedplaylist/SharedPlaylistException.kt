package com.velnoro.p3.platform.sharedplaylist

/**
 * Thrown when a shared playlist request fails with the given [status]. [code] is the error code
 * reported for the failure, if any, so callers can branch on it instead of the message.
 */
class SharedPlaylistException(private val status: Int, val code: String?) :
  Exception("shared playlist request returned $status ${code ?: ""}")
