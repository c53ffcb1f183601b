/*
 * Serializable account record; kotlinx.serialization matches the JSON keys id, username and
 * full_name as written.
 */
package com.velnoro.p3.platform.soundcloud

import kotlinx.serialization.Serializable

@Serializable
data class SoundcloudMe(val id: Long, val username: String, val full_name: String)
