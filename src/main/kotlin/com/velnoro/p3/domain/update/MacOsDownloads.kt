/*
 * Serializable holder of an optional string per macOS architecture, each defaulting to null.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

@Serializable
data class MacOsDownloads(
    val arm64: String? = null,
    val x64: String? = null,
)
