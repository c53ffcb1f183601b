/*
 * Two keychain API clients, each signed in separately as the same user against a StandInBackend,
 * act as two devices. One deposits a Discogs grant, and the other lists it, fetches it and then
 * revokes it. After that the first client sees no connection and can't adopt onto the grant.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainDepositRequest
import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class KeychainJobTest {
    /**
     * Each test instance has its own backend, closed after the test.
     */
    private val backend = StandInBackend()

    @AfterTest
    fun tearDown() = backend.close()

    @Test
    fun `a sign-in deposited on one device is fetched on another until it is revoked`() = runBlocking {
        val laptop = KeychainApiClient(backend.http, backend.environment, backend.signIn("kim@example.org").tokens)
        val desktop = KeychainApiClient(backend.http, backend.environment, backend.signIn("kim@example.org").tokens)

        // A fresh deposit returns Stored with an active grant.
        val stored = assertIs<KeychainGrantState.Stored>(laptop.depositGrant(KeychainPlatform.Discogs, KeychainDepositRequest("fresh", mapOf("token" to "t-1", "secret" to "s-1"))))
        assertEquals("active", stored.grant.status)
        assertEquals(listOf("discogs"), desktop.listGrants()?.map { it.platform })
        // The fetch gives back the deposited fields together with the grant version that the
        // deposit returned.
        assertEquals(KeychainTokenState.Secret(mapOf("token" to "t-1", "secret" to "s-1"), stored.grant.grantVersion), desktop.fetch(KeychainPlatform.Discogs, false))

        // Revoking names the grant version and returns true.
        assertTrue(desktop.revokeGrant(KeychainPlatform.Discogs, stored.grant.grantVersion))
        assertEquals(KeychainTokenState.NotConnected, laptop.fetch(KeychainPlatform.Discogs, false))
        // Adopting onto a grant that was revoked meanwhile is refused.
        assertEquals(KeychainGrantState.Disconnected, laptop.depositGrant(KeychainPlatform.Discogs, KeychainDepositRequest("adopt", mapOf("token" to "t-2"))))
    }
}
