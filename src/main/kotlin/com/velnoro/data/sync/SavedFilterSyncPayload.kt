package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Sync payload for a saved filter.
 */
@Serializable
data class SavedFilterSyncPayload(
    val id: String,
    val name: String,
    val filter: String,
    val uiJson: String? = null,
    val iconKey: String? = null,
    val isDefault: Boolean = false,
    val surface: String? = null,
)
