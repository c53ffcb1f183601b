/*
 * Serializable Linux update entry: enabled defaults to false, and the amd64 and arm64 package
 * pairs default to null.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

@Serializable
data class LinuxUpdate(val enabled: Boolean = false, val amd64: LinuxPackagePair? = null, val arm64: LinuxPackagePair? = null)
