/*
 * Returns the given Boolean unchanged, so callers get their input back.
 */
package com.velnoro.playlistsync.domain.combine

class BooleanPassThrough {
    fun runWith(value: Boolean): Boolean = value
}
