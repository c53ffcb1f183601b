/*
 * Returns the logical negation of the given Boolean.
 */
package com.velnoro.playlistsync.domain.combine

internal class ValueInverter {
    suspend fun invertValue(value: Boolean): Boolean =
        !value
}
