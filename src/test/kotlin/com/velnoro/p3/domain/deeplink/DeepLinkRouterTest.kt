/*
 * Checks how DeepLinkRouter dispatches incoming URIs to three real handlers: the shared-playlist
 * state, the billing code holder and the supporter-return controller. Each check reads the
 * handler's state after a call. handleUri returns true when it accepts a link and false otherwise.
 * A refused link leaves every handler's earlier value unchanged.
 */
package com.velnoro.p3.domain.deeplink

import com.velnoro.domain.sharedplaylist.SharedPlaylistState
import com.velnoro.p3.api.sharedplaylist.InviteEnvironment
import com.velnoro.p3.domain.billing.SupporterReturnController
import com.velnoro.p3.domain.billing.SupporterReturnStatus
import com.velnoro.p3.domain.guestcollection.BillingCodeHolder
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DeepLinkRouterTest {
    private val invites = SharedPlaylistState()
    private val codes = BillingCodeHolder()
    private val supporter = SupporterReturnController()
    private val router = DeepLinkRouter(
        sharedPlaylistHandler = invites,
        sourceHandler = codes,
        billingHandler = supporter,
    )

    @Test
    fun `each link kind reaches its handler and unknown links are refused`() {
        assertTrue(router.handleUri("tangle://join/Inv1te_code"))
        assertEquals("Inv1te_code", invites.pendingInviteCode.value)
        assertEquals(InviteEnvironment.PROD, invites.findEnvironment("Inv1te_code"))

        assertTrue(router.handleUri("tangle://redeem/GIFT-2026"))
        assertEquals("GIFT-2026", codes.state.value)

        // An unrecognised status still returns true and reads as PENDING. 'Success', with a
        // capital S, reads as SUCCESS.
        assertTrue(router.handleUri("tangle://supporter/return?status=whatever"))
        assertEquals(SupporterReturnStatus.PENDING, supporter.status.value)
        assertTrue(router.handleUri("tangle://supporter/return?status=Success"))
        assertEquals(SupporterReturnStatus.SUCCESS, supporter.status.value)

        // An unknown path returns false and changes nothing.
        assertFalse(router.handleUri("tangle://settings/open"))
        assertEquals("Inv1te_code", invites.pendingInviteCode.value)
        assertEquals("GIFT-2026", codes.state.value)
    }

    @Test
    fun `hosted links route by path and malformed codes are refused`() {
        // The query and the fragment after the code are dropped.
        assertTrue(router.handleUri("https://invites.example/join/abcdefgh12?src=qr#x"))
        assertEquals("abcdefgh12", invites.pendingInviteCode.value)
        // The code is taken from the code query parameter, and the other parameters are ignored.
        assertTrue(router.handleUri("https://billing.example/start?ref=mail&code=CODE-77"))
        assertEquals("CODE-77", codes.state.value)

        // Too short for an invite, percent-encoded redeem code, wrong path, unknown scheme.
        assertFalse(router.handleUri("tangle://join/short"))
        assertFalse(router.handleUri("https://billing.example/start?code=A%2DB%2DC"))
        assertFalse(router.handleUri("https://billing.example/start/now?code=CODE-88"))
        assertFalse(router.handleUri("spotify://join/abcdefgh12"))
        assertEquals("abcdefgh12", invites.pendingInviteCode.value)
        assertEquals("CODE-77", codes.state.value)
    }

    @Test
    fun `a stale clear keeps the newer invite`() {
        // Each new join replaces the pending invite.
        router.handleUri("tangle://join/first_code1")
        router.handleUri("tangle://join/second_code2")
        // clearInvite takes the code it means to clear. Clearing the older code leaves the newer
        // one, and only the matching code empties the invite.
        invites.clearInvite("first_code1")
        assertEquals("second_code2", invites.pendingInviteCode.value)
        invites.clearInvite("second_code2")
        assertNull(invites.pendingInviteCode.value)
    }
}
