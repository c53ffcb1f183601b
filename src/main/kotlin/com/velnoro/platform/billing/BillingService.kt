package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.AccessCodeCheckResponse
import com.velnoro.p3.api.billing.AccessCodeRedeemResponse
import com.velnoro.p3.api.billing.BillingCancelResponse
import com.velnoro.p3.api.billing.BillingCheckoutResponse
import com.velnoro.p3.api.billing.BillingOfferResponse
import com.velnoro.p3.api.billing.BillingPortalResponse
import com.velnoro.p3.api.billing.BillingProviderId
import com.velnoro.p3.api.billing.BillingRestoreResponse
import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.ContributionRequest
import com.velnoro.p3.api.billing.DistributionChannel

/** Billing, subscription and access-code API port. */
interface BillingService {

    /** Fetch the supporter offer for [channel]. */
    suspend fun offer(channel: DistributionChannel, attempt: Int = 1, code: String? = null): BillingOfferResponse

    /** Fetch the signed-in user's current subscription. */
    suspend fun subscription(annual: Boolean = false, attempt: Int = 1): BillingSubscriptionResponse

    /** Create a hosted checkout for [channel], optionally carrying a [contribution]. */
    suspend fun checkout(
        channel: DistributionChannel,
        attempt: Int = 1,
        contribution: ContributionRequest? = null,
    ): BillingCheckoutResponse

    /** Test checkout; unavailable unless an implementation overrides it. */
    suspend fun testCheckout(
        channel: DistributionChannel,
        contribution: ContributionRequest,
    ): BillingCheckoutResponse =
        error("Vatly test checkout is unavailable.")

    /** Test subscription lookup; unavailable unless an implementation overrides it. */
    suspend fun testSubscription(): BillingSubscriptionResponse =
        error("Vatly test checkout is unavailable.")

    /** Cancel the current subscription. */
    suspend fun cancel(): BillingCancelResponse

    /** Open the billing portal. */
    suspend fun portal(): BillingPortalResponse

    /** Restore a store purchase identified by [storeToken] from [provider] on [channel]. */
    suspend fun restore(
        provider: com.velnoro.p3.api.billing.BillingProviderId,
        storeToken: String,
        channel: DistributionChannel,
    ): BillingRestoreResponse

    /**
     * No default body, so every implementation must supply it.
     */
    suspend fun storeAccessToken(accessToken: String)

    /** Check whether an access [code] is valid. */
    suspend fun checkCode(code: String): AccessCodeCheckResponse

    /**
     * The default throws IllegalStateException through error(). Only implementations that override
     * this can redeem codes, so callers must expect the throw.
     */
    suspend fun redeemCode(code: String): AccessCodeRedeemResponse =
        error("Authenticated code redemption is not supported by this client")
}
