package com.velnoro.data.sync

/**
 * Device-local sync preference metadata.
 */
sealed interface LocalPreferenceSpec : SyncItem
