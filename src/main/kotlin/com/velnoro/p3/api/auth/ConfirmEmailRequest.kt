/*
 * Serializable request body carrying the single token used to confirm an email.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmEmailRequest(
    val token: String
)
