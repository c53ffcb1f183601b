package com.velnoro.app.platform.features

import kotlinx.coroutines.flow.StateFlow

/**
 * Boolean feature flags observed as state flows.
 */
interface DemoFeatureFlags {
    /**
     * Each flow always holds a current value, readable without suspending.
     */
    fun spotifyTagFlow(): StateFlow<Boolean>

    fun tangleAccountTagFlow(): StateFlow<Boolean>

    fun contentCaptureTagFlow(): StateFlow<Boolean>

    fun youtubeBackgroundPlaybackTagFlow(): StateFlow<Boolean>
}
