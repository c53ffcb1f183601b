package com.velnoro.p3.api.billing

/**
 * Signals that the account already has a Tangle subscription. Carries the
 * current period-end (date string) when one is known.
 */
open class BillingStateException(
    val periodEnd: String? = null,
    override val message: String = BillingMessages.alreadySubscribedMessage(periodEnd)
) : IllegalStateException(message)
