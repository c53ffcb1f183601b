/*
 * Closed set of flag groups; Release groups with equal version strings compare equal as data
 * classes.
 */
package com.velnoro.app.platform.features

sealed interface DevOptionsFlagGroup {
    data object Developer : DevOptionsFlagGroup
    data class Release(val version: String) : DevOptionsFlagGroup
    data object Beta : DevOptionsFlagGroup
    data object Released : DevOptionsFlagGroup
    data object Demo : DevOptionsFlagGroup
}
