/*
 * Derives beta feature state from per-flag source flows and the store's enabled and forced name
 * sets. The source flows fold into one active set, which is combined with both store sets into the
 * features list. Every derived flow starts eagerly in the given scope and is seeded from current
 * values. Active sets are written back to the store as enabled names.
 */
package com.velnoro.app.platform.features

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Manages feature flag state by combining the active flags from [DemoFlagStore] with the
 * enabled and forced flag names of the [FeatureStore].
 */
class FeatureManager(
    private val flagSource: DemoFlagStore,
    private val store: FeatureStore,
    scope: CoroutineScope,
) {
    /**
     * Maps values to betaFlags by position, so values must follow betaFlags order; for example,
     * [true, false, true] over flags A, B, C gives {A, C}.
     */
    private fun selectFlags(list: List<Boolean>): Set<DevOptionsFlag> {
        val flags = mutableSetOf<DevOptionsFlag>()
        betaFlags.forEachIndexed { index, flag ->
            if (list[index]) flags.add(flag)
        }
        return flags
    }

    // Combines all flag flows into a single set of active beta flags.
    private val activeFlags =
        betaFlags
            .map { flagSource.flagFlow(it.key!!, false) }
            .let { flows ->
                combine(flows) { values ->
                    selectFlags(values.toList())
                }.stateIn(
                    scope,
                    SharingStarted.Eagerly,
                    selectFlags(flows.map { it.value }),
                )
            }

    /**
     * Seeded from activeFlags.value, so activeFlags must stay declared above this property or it
     * is still null during construction.
     */
    val features: StateFlow<List<BetaFeature>> =
        combine(activeFlags, store.enabledFlags, store.forcedFlags) { active, enabled, forced ->
            features(active, enabled, forced)
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            features(activeFlags.value, store.enabledFlags.value, store.forcedFlags.value),
        )

    /**
     * A flag is on only while its source flow is true and its key is in the forced set.
     */
    private val flagStates = betaFlags.associateWith { flag ->
        val flow = flagSource.flagFlow(flag.key!!, false)
        combine(flow, store.forcedFlags) { active, forced -> active && forced.contains(flag.key) }
            .stateIn(scope, SharingStarted.Eagerly, flow.value && store.forcedFlags.value.contains(flag.key))
    }

    /**
     * Flags not in betaFlags get a new flow fixed at false.
     */
    fun getFlagState(flag: DevOptionsFlag): StateFlow<Boolean> = flagStates[flag] ?: MutableStateFlow(false)

    fun setFlagEnabled(
        flag: DevOptionsFlag,
        enabled: Boolean,
    ) {
        val key = flag.key ?: return
        // No path to enable a flag the source says is off.
        if (enabled && flag !in activeFlags.value) return
        // Disabling is never blocked, even for flags the source reports off.
        store.setFlag(key, enabled)
    }

    /**
     * A flag key still in enabled but no longer active yields available false, so isActive is
     * false whatever forced holds.
     */
    private fun features(
        active: Set<DevOptionsFlag>,
        enabled: Set<String>,
        forced: Set<String>,
    ): List<BetaFeature> =
        betaFlags
            .filter { flag -> flag in active || flag.key in enabled }
            .map { flag ->
                BetaFeature(
                    flag = flag,
                    available = flag in active,
                    enabled = flag.key in forced,
                )
            }

    init {
        // Persist active flags to store whenever the set is not empty
        scope.launch {
            // An empty set is not written, so the store keeps the last non-empty set and features
            // keeps listing those flags.
            activeFlags.collect { active ->
                if (active.isNotEmpty()) {
                    store.setEnabledFlags(active.mapTo(mutableSetOf()) { it.key!! })
                }
            }
        }
    }
}
