/*
 * Holds a single email string as a kotlinx-serializable request payload.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingWaitlistRequest(val email: String)
