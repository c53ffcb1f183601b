package com.velnoro.app.platform.features

import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the set of enabled feature flags and the set of forced (override)
 * flags, exposing both as state flows.
 */
class FeatureOverrideStore(
    private val preferences: PreferencesRepository,
) : FeatureStore {
    /**
     * Both sets are read synchronously once, at construction.
     */
    private val enabledFeaturesFlow = MutableStateFlow(preferences.getBetaFeaturesOffered())
    override val enabledFlags: StateFlow<Set<String>> = enabledFeaturesFlow.asStateFlow()

    private val overridesFlow = MutableStateFlow(preferences.getBetaFeaturesEnabled())
    override val forcedFlags: StateFlow<Set<String>> = overridesFlow.asStateFlow()

    override fun setEnabledFlags(flags: Set<String>) {
        // Nothing to do when every flag is already enabled.
        if (enabledFeaturesFlow.value.containsAll(flags)) return
        // Additive merge: keep everything that is already enabled.
        val merged = enabledFeaturesFlow.value + flags
        // Persist before publishing, so observers never see a set that was not saved.
        preferences.setBetaFeaturesOffered(merged)
        enabledFeaturesFlow.value = merged
    }

    override fun setFlag(
        flag: String,
        enabled: Boolean,
    ) {
        // Adding a present flag or removing an absent one still rewrites the same set to
        // preferences.
        val next = if (enabled) overridesFlow.value + flag else overridesFlow.value - flag
        preferences.setBetaFeaturesEnabled(next)
        overridesFlow.value = next
    }
}
