/*
 * Serializable error payload whose periodEnd defaults to null, so incoming JSON may omit it.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String,
    val message: String,
    val periodEnd: String? = null
)
