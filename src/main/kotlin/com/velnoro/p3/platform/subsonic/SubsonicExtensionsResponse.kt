/*
 * Decodes the OpenSubsonic extensions list, which is empty when the field is missing.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
internal data class SubsonicExtensionsResponse(
    val openSubsonicExtensions: List<SubsonicExtension> = emptyList(),
)
