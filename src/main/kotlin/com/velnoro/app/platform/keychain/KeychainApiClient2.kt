package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainPlatform

/** Fetches a platform's keychain grant. */
interface KeychainApiClient2 {
    /**
     * Callers may omit forceRefresh, which then defaults to false.
     */
    suspend fun fetch(platform: KeychainPlatform, forceRefresh: Boolean = false): KeychainTokenState
}
