/*
 * Serializable response body holding one free-form message string.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class GenericMessageResponse(
  val message: String
)
