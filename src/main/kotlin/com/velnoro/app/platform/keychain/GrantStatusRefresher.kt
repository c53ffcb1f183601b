/*
 * Turns a keychain token fetch into an OAuth grant status. Refreshes run one at a time under the
 * caller's mutex, and the token store is reached only through the supplied callbacks. Comparing
 * the token snapshot taken before locking with the one read after lets a caller that waited reuse
 * a newer token instead of fetching again.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.platform.auth.OAuthGrantStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object GrantStatusRefresher {
    suspend fun refreshStatus(
        client: KeychainApiClient2,
        platform: KeychainPlatform,
        mutex: Mutex,
        nowMs: () -> Long,
        access: () -> Pair<String, Long>?,
        replaceAccess: (String, Long) -> Unit,
        clearGrant: () -> Unit,
    ): OAuthGrantStatus {
        val previous = access()
        return mutex.withLock {
            // Another caller may have refreshed the token while we waited for the lock;
            // a token counts as valid only if it lasts at least one more minute.
            val current = access()
            if (current != null && current != previous && current.second > nowMs() + 60_000L) return@withLock OAuthGrantStatus.Valid
            // Tells the client whether the pre-lock token had more than a minute left: an expiry
            // at now plus 90 000 ms gives true, and now plus 30 000 ms gives false.
            val previousStillValid = previous != null && previous.second > nowMs() + 60_000L
            val result = client.fetch(platform, previousStillValid)
            when (result) {
                is KeychainTokenState.Token -> {
                    replaceAccess(result.accessToken, result.expiresAtMs)
                    OAuthGrantStatus.Valid
                }
                KeychainTokenState.NeedsReauth -> {
                    // Only this branch discards the stored grant; not-connected and unreachable
                    // results leave it in place.
                    clearGrant()
                    OAuthGrantStatus.Revoked
                }
                KeychainTokenState.NotConnected -> OAuthGrantStatus.NotConnected
                is KeychainTokenState.Secret, KeychainTokenState.Unavailable -> OAuthGrantStatus.Unreachable
            }
        }
    }
}
