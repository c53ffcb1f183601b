/*
 * Keeps the active server environment in a state flow and resolves its URL from overrides or
 * per-environment defaults. Each real switch is logged, and then the single registered listener is
 * called. Non-debug flavors start on PROD and refuse every switch.
 */
package com.velnoro.platform.tangle

import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.features.AppFlavor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the active server environment; switching it is allowed in debug builds only. */
class EnvironmentManager(
    private val defaultUrls: Map<ServerEnvironment, String>,
    private val settings: Logger2,
    environment: ServerEnvironment? = null,
    private val urlOverrides: Map<ServerEnvironment, String> = emptyMap(),
    private val flavor: AppFlavor,
) {
    val isDebugBuild: Boolean = flavor == AppFlavor.DEBUG

    /**
     * Debug builds start on the given environment, or DEV when none is passed; other flavors start
     * on PROD and ignore the argument.
     */
    private val _environment = MutableStateFlow(
        if (isDebugBuild) environment ?: ServerEnvironment.DEV else ServerEnvironment.PROD,
    )

    /** Observable current environment. */
    val environmentFlow: StateFlow<ServerEnvironment> = _environment.asStateFlow()

    private var _isReady: Boolean = true

    /** URL for the current environment: the override if one is set, else the environment's default. */
    val url: String
        get() = urlOverrides[_environment.value] ?: _environment.value.defaultUrl

    /**
     * Reads the defaultUrls map and gives an empty string when the current environment has no
     * entry.
     */
    val currentDefaultUrl: String
        get() = defaultUrls[_environment.value] ?: ""

    val isReady: Boolean
        get() = _isReady

    /**
     * Only one listener is held: setting another replaces it, and null clears it.
     */
    private var onEnvironmentChanged: (suspend () -> Unit)? = null

    fun setEnvironmentListener(listener: (suspend () -> Unit)?) {
        onEnvironmentChanged = listener
    }

    /** Gated by [isDebugBuild] — other flavors stay on `PROD`. */
    suspend fun switchEnvironment(environment: ServerEnvironment) {
        if (!isDebugBuild) {
            settings.warn("EnvironmentManager") {
                "Release flavor is locked to ${_environment.value.label}; ignoring ${environment.label}"
            }
            return
        }
        // Re-selecting the current environment neither logs nor notifies.
        if (_environment.value == environment) return

        settings.info("EnvironmentManager") { "Switching environment: ${_environment.value.label} → ${environment.label}" }
        // The flow updates before the listener runs, so the listener already sees the new url.
        _environment.value = environment
        onEnvironmentChanged?.invoke()
    }

    fun setReady(ready: Boolean) {
        _isReady = ready
    }

    private companion object
}
