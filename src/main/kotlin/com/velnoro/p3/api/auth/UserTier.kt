package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

/** Account tier; only the backend grants PAID. */
@Serializable
enum class UserTier {
    ANONYMOUS,
    FREE,
    PAID,
}
