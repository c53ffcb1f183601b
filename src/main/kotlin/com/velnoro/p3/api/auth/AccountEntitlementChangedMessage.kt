package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

// Message announcing that the account's entitlement tier has changed.

@Serializable
data class AccountEntitlementChangedMessage(
    val type: String = "entitlement_changed",  // message type discriminator
    val tier: UserTier,
)
