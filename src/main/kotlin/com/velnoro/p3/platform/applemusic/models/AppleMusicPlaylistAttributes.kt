/*
 * Holds a playlist's attributes for kotlinx.serialization; every field is nullable and defaults to
 * null, so a missing key decodes as null.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * The description is a nested editorial-notes object, not plain text, and both dates are kept as
 * unparsed strings.
 */
@Serializable
data class AppleMusicPlaylistAttributes(
    val name: String? = null,
    val description: AppleMusicEditorialNotes? = null,
    val canEdit: Boolean? = null,
    val isPublic: Boolean? = null,
    val dateAdded: String? = null,
    val lastModifiedDate: String? = null,
    val url: String? = null,
    val artwork: AppleMusicArtworkAttributes? = null,
    val playParams: AppleMusicPlayParams? = null,
    val hasCatalog: Boolean? = null,
)
