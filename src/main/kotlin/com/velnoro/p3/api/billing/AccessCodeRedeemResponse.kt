package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Response to redeeming an access code.
 *
 * @property activated Whether the code was activated.
 */
@Serializable
data class AccessCodeRedeemResponse(
    val activated: Boolean,
)
