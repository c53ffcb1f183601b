/*
 * Carries billing text strings and an optional website subscription link.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Decoding requires the first two keys; missing others become null.
 */
@Serializable
data class BillingCopy(
    val subscribeCta: String,
    val confirmBlurb: String,
    val statusHeadline: String? = null,
    val sorryToSeeYouGo: String? = null,
    val unavailableBlurb: String? = null,
    val websiteSubscribeUrl: String? = null,
)
