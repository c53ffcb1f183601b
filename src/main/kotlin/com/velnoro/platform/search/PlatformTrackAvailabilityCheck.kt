/*
 * Callable gate that returns its search provider when the suspending availability check passes,
 * otherwise null.
 */
package com.velnoro.platform.search

import com.velnoro.music.platform.SearchProvider

internal class PlatformTrackAvailabilityCheck(private val provider: SearchProvider) {
    suspend operator fun invoke(): SearchProvider? =
        if (provider.isAvailable()) provider else null
}
