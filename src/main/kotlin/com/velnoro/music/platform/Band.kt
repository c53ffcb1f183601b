/*
 * Models a serializable band with a name and an optional numeric id that defaults to null when
 * omitted.
 */
package com.velnoro.music.platform

import kotlinx.serialization.Serializable

@Serializable
data class Band(val name: String, val id: Long? = null)
