/*
 * Serializable pair of optional deb and rpm UpdateFile entries; either may be absent and defaults
 * to null.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

@Serializable
data class LinuxPackagePair(val deb: UpdateFile? = null, val rpm: UpdateFile? = null)
