package com.velnoro.app.platform.features

/**
 * Returns all flags in the [DevOptionsFlagGroup.Beta] group that have a `since` value.
 */
val betaFlags: List<DevOptionsFlag> = DevOptionsFlag.entries.filter {
    // Computed once when this file's class loads; a flag without a `since` value is excluded.
    it.group == DevOptionsFlagGroup.Beta && it.since != null
}
