package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

/**
 * Windows update settings; `x64` is null when no x64 slot is provided.
 */
@Serializable
data class WindowsUpdate(
    val enabled: Boolean = false,
    val x64: WindowsStoreSlot? = null,
)
