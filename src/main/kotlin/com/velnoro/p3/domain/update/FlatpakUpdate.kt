package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

/**
 * Flatpak update configuration.
 */
@Serializable
data class FlatpakUpdate(
    val enabled: Boolean = false
)
