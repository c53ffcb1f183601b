/*
 * Serializable value holding one genre name; equality compares the name.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable
data class Genre(val name: String)
