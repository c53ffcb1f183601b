/*
 * Serializable payload with one Boolean that reports whether confirmation has happened.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmationStatusResponse(
    val confirmed: Boolean
)
