/*
 * Exposes AppleMusicPlatform's preview URL lookup through the TrackUrlSource interface, passing
 * the platform's nullable answer straight through.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.playback.stream.TrackUrlSource
import com.velnoro.music.platform.AppleMusicPlatform

/**
 * Adapter: AppleMusicPlatform → TrackUrlSource.
 */
internal class StreamUrlLookup(private val platform: AppleMusicPlatform) : TrackUrlSource {
    override suspend fun fetchPreviewUrl(trackId: String): String? =
        platform.getPreviewUrl(trackId)
}
