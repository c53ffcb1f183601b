package com.velnoro.platform.auth

/** Outcome of checking or refreshing a platform grant. */
enum class OAuthGrantStatus {
    Valid,
    Revoked,
    Unreachable,
    NotConnected,
}
