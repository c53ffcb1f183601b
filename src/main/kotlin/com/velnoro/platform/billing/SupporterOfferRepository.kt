package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.DistributionChannel
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Owns the `subscription_v2` offer state: loads run one at a time through the same [Mutex], and a
 * non-forced [refresh] is skipped once a usable offer is held.
 *
 * A failed refresh keeps the last-good state. Only a failed load without a usable offer produces
 * [OfferState.Failed]; a [CancellationException] propagates and never produces a viewed value.
 */
class SupporterOfferRepository(
    private val gateway: BillingService,
    private val channel: DistributionChannel,
    private val logger: Logger2,
) {
    private val mutableState = MutableStateFlow<OfferState>(OfferState.Loading)

    val state: StateFlow<OfferState> = mutableState.asStateFlow()

    // Held across the entire fetch so concurrent refreshes run one after another instead of racing.
    private val mutex = Mutex()

    suspend fun refresh(force: Boolean = false) {
        mutex.withLock {
            val current = mutableState.value
            // A forced refresh reloads even while a usable offer is held.
            if (!force && (current is OfferState.Ready || current is OfferState.CodesOnly)) return

            // A prior failed load shows as Loading again while this attempt runs.
            if (current is OfferState.Failed) mutableState.value = OfferState.Loading

            val offer = try {
                SupporterOfferMapper.toOffer(gateway.offer(channel, 1, "subscription_v2"))
            } catch (error: Throwable) {
                // Cancellation is rethrown so it does not turn into Failed.
                if (error is CancellationException) throw error
                logger.warn("SupporterOfferRepository") { "Supporter offer failed: ${error.message}" }
                null
            }

            val next = when (offer) {
                is SupporterOfferState.Ready -> OfferState.Ready(offer.offer)
                is SupporterOfferState.CodesOnly -> OfferState.CodesOnly(offer.offer)
                is SupporterOfferState.Unusable -> {
                    logger.warn("SupporterOfferRepository") { "Supporter offer unusable: ${offer.reason}" }
                    null // keep last-good / Loading
                }
                null -> null
            }

            when {
                next != null -> mutableState.value = next
                // Even a forced refresh keeps the last usable offer when the new one fails or is
                // unusable.
                current is OfferState.Ready || current is OfferState.CodesOnly -> Unit
                else -> mutableState.value = OfferState.Failed
            }
        }
    }
}
