package com.velnoro.data.sync

/**
 * Metadata for user preferences in the roaming-settings catalog.
 */
sealed interface RoamingPreferenceSpec : CatalogEntry
