/*
 * Holds a serializable user record with an id, username and avatar URL.
 */
package com.velnoro.p3.platform.soundcloud

import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing username or avatar_url decodes as null.
 */
@Serializable
data class SoundcloudUser(
    val id: Long,
    val username: String? = null,
    val avatar_url: String? = null
)
