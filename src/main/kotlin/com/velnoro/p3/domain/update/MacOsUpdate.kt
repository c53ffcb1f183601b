/*
 * Serializable macOS update settings, disabled unless set, with an optional UpdateFile per
 * architecture.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

@Serializable
data class MacOsUpdate(
    val enabled: Boolean = false,
    val arm64: UpdateFile? = null,
    val x64: UpdateFile? = null,
)
