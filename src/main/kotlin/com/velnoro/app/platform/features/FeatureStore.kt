package com.velnoro.app.platform.features

import kotlinx.coroutines.flow.StateFlow

/**
 * Backing store for the enabled and the forced flag names.
 */
interface FeatureStore {
    val enabledFlags: StateFlow<Set<String>>

    /**
     * FeatureManager takes a name here as that feature's enabled state.
     */
    val forcedFlags: StateFlow<Set<String>>

    fun setFlag(
        name: String,
        enabled: Boolean,
    )

    fun setEnabledFlags(flags: Set<String>)
}
