package com.velnoro.app.platform.features

/**
 * A potential beta feature
 *
 * @property flag the flag used to manage flag (enabled or not)
 * @property available whether or not the feature is released yet
 * @property enabled whether or not the feature is enabled / active
 */
data class BetaFeature(
    val flag: DevOptionsFlag,
    val available: Boolean,
    val enabled: Boolean,
) {
    /**
     * Both must hold: a released feature that is not enabled stays inactive.
     */
    val isActive get() = available && enabled
}
