/*
 * Records a refresh result, the refresh token used, and whether no request was sent.
 */
package com.velnoro.platform.auth

data class OAuthRefreshAttempt(
    val result: OAuthRefreshHttpResult,
    val refreshTokenUsed: String,
    val skippedNetworkCall: Boolean = false
)
