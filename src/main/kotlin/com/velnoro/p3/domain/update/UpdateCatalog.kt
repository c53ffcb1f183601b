/*
 * Bundles one update entry per platform for the manifest's catalog.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any platform key still parses.
 */
@Serializable
data class UpdateCatalog(
    val macos: MacOsUpdate = MacOsUpdate(),
    val windows: WindowsUpdate = WindowsUpdate(),
    val linux: LinuxUpdate = LinuxUpdate(),
    val flatpak: FlatpakUpdate = FlatpakUpdate(),
)
