/*
 * Tracks the state of a membership screen as a MembershipState flow and changes it in response to
 * sign-in state, billing calls and store or URL hand-offs through urlLauncher. loadSubscription is
 * the central step: it reads the signed-in user and either loads the subscription or loads only an
 * offer, then publishes the result. Checkout, restore and backend cancel all end by calling
 * loadSubscription again. The userId and pendingCheckout fields let the last loaded state be
 * reused for the same user. Failures are turned into states, except that a failure while an Active
 * subscription is shown keeps that state and sends a message through events.
 */
package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.BillingCopy
import com.velnoro.p3.api.billing.BillingOfferResponse
import com.velnoro.p3.api.billing.BillingProviderId
import com.velnoro.p3.api.billing.BillingStateException
import com.velnoro.p3.api.billing.CheckoutInstructionDto
import com.velnoro.p3.api.billing.CheckoutKind
import com.velnoro.p3.api.billing.ContributionRequest
import com.velnoro.p3.api.billing.DistributionChannel
import com.velnoro.p3.api.billing.ManageKind
import com.velnoro.p3.api.billing.SubscriptionStatus
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CancellationException

class SubscriptionCoordinator(
    private val authManager: AuthStateService,
    private val billingRepository: BillingService,
    private val urlLauncher: PurchaseHandler,
    private val distributionChannel: DistributionChannel,
    private val logger: Logger2,
) {
    /**
     * Starts as Loading; most public methods act only when this holds the MembershipState subtype
     * they expect.
     */
    private val mutableState = MutableStateFlow<MembershipState>(MembershipState.Loading)
    val state: StateFlow<MembershipState> = mutableState.asStateFlow()

    /**
     * With one extra buffer slot, showError's tryEmit does not suspend. A message sent while no
     * one collects is dropped, and a second message while one is still buffered for a slow
     * collector is refused.
     */
    private val mutableEvents = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val events: SharedFlow<String> = mutableEvents.asSharedFlow()

    /** The last state loaded, keyed by the user id it was loaded for. */
    private var pendingCheckout: Pair<String?, MembershipState>? = null

    /** The user id the current [state] was loaded for; null until a load begins. */
    private var userId: String? = null

    /** Returns [pending] when it was loaded for [currentUserId]; otherwise the last state loaded for that user,
     * or [MembershipState.Loading]. */
    fun stateFor(currentUserId: String?, pending: MembershipState): MembershipState = when {
        // userId is set when a load begins, so a pending state is trusted only for that user. For
        // example, if userId is "a" and pending is Active, "a" gets pending back; "b" falls
        // through to the remembered state.
        pending !is MembershipState.Loading && userId == currentUserId -> pending
        else -> pendingCheckout?.takeIf { currentUserId != null && it.first == currentUserId }?.second
            ?: MembershipState.Loading
    }

    /**
     * No result is returned; every outcome, including most failures, is written to mutableState.
     */
    suspend fun loadSubscription() {
        // Keep showing the retry prompt while reloading after a failed status check.
        val recovering = mutableState.value is MembershipState.StatusUnavailable
        val currentUserId = readUserId()
        userId = currentUserId
        mutableState.value = if (recovering) MembershipState.StatusUnavailable(retrying = true) else MembershipState.Loading
        // Signed-out users still get an offer, but nothing is remembered in pendingCheckout for
        // them.
        if (authManager.state.value is AuthState.SignedIn) {
            try {
                val sub = billingRepository.subscription(false, 1)
                // NONE shows a plain offer, EXPIRED or CANCELED shows the offer with the ended
                // subscription attached, and any other status counts as Active.
                val next = when (sub.status) {
                    SubscriptionStatus.NONE -> MembershipState.Offer(fetchOffer(), confirming = false)
                    SubscriptionStatus.EXPIRED, SubscriptionStatus.CANCELED ->
                        MembershipState.Offer(fetchOffer(), confirming = false, endedMembership = sub)
                    else -> MembershipState.Active(sub)
                }
                // Remembered for this user so [stateFor] and a failed reload can fall back to it.
                pendingCheckout = currentUserId to next
                mutableState.value = next
            } catch (error: Throwable) {
                reportFailure(error, currentUserId)
            }
        } else {
            try {
                mutableState.value = MembershipState.Offer(fetchOffer(), confirming = false)
            } catch (error: Throwable) {
                reportLoadError(error)
            }
        }
    }

    private fun reportFailure(error: Throwable, currentUserId: String?) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of settling into an
        // error state.
        if (error is CancellationException) throw error
        logger.warn("SubscriptionCoordinator") { "Failed to load membership status: ${error.message}" }
        // Fall back to the last state loaded for this user, if any.
        pendingCheckout?.takeIf { (owner, _) -> owner == currentUserId }?.let {
            mutableState.value = it.second
            return
        }
        // The next loadSubscription sees this state and shows StatusUnavailable(retrying = true)
        // while it retries.
        mutableState.value = MembershipState.StatusUnavailable()
    }

    private fun reportLoadError(error: Throwable) {
        if (error is CancellationException) throw error
        logger.warn("SubscriptionCoordinator") { "Failed to load billing: ${error.message}" }
        // Unlike reportFailure, this never shows StatusUnavailable; the screen gets a
        // non-purchasable offer.
        mutableState.value = MembershipState.Offer(offer = fallbackOffer(), confirming = false)
    }

    /**
     * Any non-cancellation failure yields fallbackOffer, so a broken offer endpoint never fails
     * the surrounding load.
     */
    private suspend fun fetchOffer(): BillingOfferResponse = runCatching { billingRepository.offer(distributionChannel, 1) }
        .getOrElse { caught ->
            if (caught is CancellationException) throw caught
            fallbackOffer()
        }

    /**
     * Its checkout kind is UNAVAILABLE, so startCheckout on this offer never calls the billing
     * backend.
     */
    private fun fallbackOffer(): BillingOfferResponse = BillingOfferResponse(
        schemaVersion = 1,
        offerId = "fallback",
        sections = emptyList(),
        checkout = CheckoutInstructionDto(kind = CheckoutKind.UNAVAILABLE),
        copy = BillingCopy(subscribeCta = "Subscribe", confirmBlurb = "Get Tangle perks"),
    )

    /**
     * Does nothing unless an Offer is shown; the same guard pattern applies to the two cancel-flag
     * methods below.
     */
    fun dismissOffer() {
        (mutableState.value as? MembershipState.Offer)?.let { mutableState.value = it.copy(confirming = false) }
    }

    fun markCancelling() {
        (mutableState.value as? MembershipState.Active)?.let {
            mutableState.value = it.copy(confirmingCancel = true)
        }
    }

    fun clearCancelling() {
        (mutableState.value as? MembershipState.Active)?.let { mutableState.value = it.copy(confirmingCancel = false) }
    }

    /**
     * The offer's checkout kind decides whether the backend is asked at all, and the backend's
     * response kind then decides the action.
     */
    suspend fun startCheckout() {
        val offerState = (mutableState.value as? MembershipState.Offer) ?: return
        when (offerState.offer.checkout.kind) {
            CheckoutKind.UNAVAILABLE -> {
                // Without contributions on this channel, an UNAVAILABLE checkout silently does
                // nothing.
                if (distributionChannel.sellsContributions) {
                    offerState.offer.copy.websiteSubscribeUrl?.let { urlLauncher.logMessage(it) }
                }
            }
            CheckoutKind.OPEN_URL, CheckoutKind.NATIVE_STORE -> {
                try {
                    val response = billingRepository.checkout(distributionChannel, 1)
                    when (response.checkout.kind) {
                        CheckoutKind.UNAVAILABLE -> response.checkout.url?.let { urlLauncher.logMessage(it) }
                        CheckoutKind.OPEN_URL -> {
                            (response.checkout.url ?: offerState.offer.copy.websiteSubscribeUrl)
                                ?.let { urlLauncher.logMessage(it) }
                        }
                        CheckoutKind.NATIVE_STORE -> {
                            // The backend's product ref wins over the offer's. If neither exists,
                            // the method returns with the state unchanged.
                            val storeProductId = response.checkout.productRef ?: offerState.offer.checkout.productRef ?: return
                            when (val result = urlLauncher.purchase(storeProductId, response.checkout.planId, readUserId())) {
                                is RestoreResult.Completed -> {
                                    // The store's payload is sent to the backend under the
                                    // provider for this channel before reloading, so the reload
                                    // can see the new subscription.
                                    billingRepository.restore(
                                        provider = providerForChannel(),
                                        storeToken = result.restorePayload,
                                        channel = distributionChannel,
                                    )
                                    loadSubscription()
                                }
                                is RestoreResult.Cancelled -> Unit
                                is RestoreResult.Unavailable -> mutableState.value = MembershipState.Error(result.message)
                            }
                        }
                    }
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    logger.warn("SubscriptionCoordinator") { "Checkout failed: ${error.message}" }
                    // Only BillingStateException messages reach the user; other failures get the
                    // generic text.
                    mutableState.value = MembershipState.Error((error as? BillingStateException)?.message ?: "Could not start checkout.")
                }
            }
        }
    }

    /**
     * Reports through the returned ContributionResult and never changes mutableState.
     * requestLumasign selects testCheckout instead of checkout.
     */
    suspend fun startContribution(request: ContributionRequest, requestLumasign: Boolean): ContributionResult {
        return try {
            val response = if (requestLumasign) billingRepository.testCheckout(distributionChannel, request) else billingRepository.checkout(distributionChannel, 1, request)
            val url = response.checkout.url
            when {
                // A URL alone is not enough; a response of any other kind with a URL still counts
                // as Failed.
                url != null && response.checkout.kind == CheckoutKind.OPEN_URL -> {
                    urlLauncher.logMessage(url)
                    ContributionResult.Opened(url)
                }
                else -> ContributionResult.Failed("Payments aren't available in this version of Tangle yet.")
            }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            logger.warn("SubscriptionCoordinator") { "Contribution checkout failed: ${error.message}" }
            when {
                // The out-of-range case is detected by matching text in the exception message, not
                // by type.
                error.message?.contains("contribution_out_of_range") == true ->
                    ContributionResult.AmountRejected
                else ->
                    ContributionResult.Failed(
                        (error as? BillingStateException)?.message
                            ?: (error as? IllegalStateException)?.message?.takeIf { requestLumasign }
                            ?: "Couldn't open checkout. Try again.",
                    )
            }
        }
    }

    // A cancel failure keeps the Active subscription and reports the error through [events].
    suspend fun cancelSubscription() {
        val activeState = (mutableState.value as? MembershipState.Active) ?: return
        when (activeState.subscription.manage.kind) {
            ManageKind.BACKEND_CANCEL -> {
                try {
                    billingRepository.cancel()
                    // The reload replaces the Active state with whatever the backend now reports,
                    // typically an Offer with endedMembership.
                    loadSubscription()
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    logger.warn("SubscriptionCoordinator") { "Cancel failed: ${error.message}" }
                    showError(activeState, "Could not cancel the subscription.")
                }
            }
            ManageKind.NATIVE_MANAGE -> urlLauncher.release()
            ManageKind.OPEN_URL -> {
                // For example, a VATLY subscription on a channel where sellsContributions is false
                // opens nothing.
                if (isBlockedByChannel(activeState)) return
                activeState.subscription.manage.url?.let { urlLauncher.logMessage(it) }
            }
        }
    }

    /** Opens the billing portal for Vatly subscriptions and restores purchases otherwise. Does nothing when
     * this channel cannot manage a Vatly subscription. */
    suspend fun manageSubscription() {
        val activeState = mutableState.value as? MembershipState.Active
        if (activeState != null && isBlockedByChannel(activeState)) return
        // When no Active state is shown, provider is null, so the call falls through to
        // restorePurchases.
        if (activeState?.subscription?.provider == BillingProviderId.VATLY) openBillingPortal() else restorePurchases()
    }

    private fun isBlockedByChannel(activeState: MembershipState.Active): Boolean =
        activeState.subscription.provider == BillingProviderId.VATLY && !distributionChannel.sellsContributions

    suspend fun openBillingPortal() {
        // Captured before the network call so showError can restore an Active state rather than
        // replace it.
        val previous = mutableState.value
        val portalUrl = try {
            billingRepository.portal().url
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            logger.warn("SubscriptionCoordinator") { "Billing portal failed: ${error.message}" }
            showError(previous, "Couldn't open billing. Try again.")
            return
        }
        // Reached only when portal() succeeded; a failure returns above without handing anything
        // to urlLauncher.
        urlLauncher.logMessage(portalUrl)
    }

    /** Surfaces a failure without replacing an Active subscription; in that case the message goes to [events]. */
    private fun showError(previous: MembershipState, message: String) {
        // Active stays visible with its cancel confirmation cleared, and the message goes to
        // events. Any other state is replaced by Error(message).
        if (previous is MembershipState.Active) {
            mutableState.value = previous.copy(confirmingCancel = false)
            mutableEvents.tryEmit(message)
        } else {
            mutableState.value = MembershipState.Error(message)
        }
    }

    suspend fun restorePurchases() {
        // Clearing userId makes stateFor ignore pending states until the next load sets it again.
        if (authManager.state.value !is AuthState.SignedIn) {
            userId = null
            mutableState.value = MembershipState.SignedOut
            return
        }
        val previous = mutableState.value
        try {
            // Cancelled and Unavailable send nothing to the backend, but the status is still
            // reloaded below.
            when (val result = urlLauncher.restore()) {
                is RestoreResult.Completed -> billingRepository.restore(
                    provider = providerForChannel(),
                    storeToken = result.restorePayload,
                    channel = distributionChannel,
                )
                is RestoreResult.Cancelled -> Unit
                is RestoreResult.Unavailable -> {}
            }
            loadSubscription()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            logger.warn("SubscriptionCoordinator") { "Restore failed: ${error.message}" }
            // loadSubscription handles its own errors, so this mainly catches failures from the
            // store restore or backend restore call.
            showError(previous, "Could not restore purchases.")
        }
    }

    /**
     * Null whenever the auth state is not SignedIn, which also keys pendingCheckout under null.
     */
    private fun readUserId(): String? = (authManager.state.value as? AuthState.SignedIn)?.userId

    /**
     * There is no else branch, so any new DistributionChannel value must be mapped here for this
     * to compile.
     */
    private fun providerForChannel(): BillingProviderId = when (distributionChannel) {
        DistributionChannel.IOS_APP_STORE,
        DistributionChannel.DESKTOP_MAC_APP_STORE -> BillingProviderId.APPLE
        DistributionChannel.ANDROID_PLAY -> BillingProviderId.GOOGLE
        DistributionChannel.DESKTOP_DIRECT,
        DistributionChannel.DESKTOP_WINDOWS_STORE,
        DistributionChannel.WEB -> BillingProviderId.VATLY
    }

    private companion object
}
