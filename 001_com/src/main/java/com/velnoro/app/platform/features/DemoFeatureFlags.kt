package com.velnoro.app.platform.features

import kotlinx.coroutines.flow.StateFlow

/**
 * Boolean feature flags observed as state flows.
 */
interface DemoFeatureFlags {
    /**
     * Each flow always holds a current value, readable without suspending.
     */
    fun storePurchaseDemoFlow(): StateFlow<Boolean>

    fun labelStoreDemoFlow(): StateFlow<Boolean>

    fun debugOverlayFlow(): StateFlow<Boolean>

    fun offlineModeFlow(): StateFlow<Boolean>
}
