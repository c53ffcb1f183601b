/*
 * Serializable value type holding an artist's name, compared by value.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable data class Artist(val name: String)
