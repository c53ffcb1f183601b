/*
 * Decodes billing offer and subscription JSON with one shared lenient configuration, and narrows
 * an offer response to sections whose type is a known offer status.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.json.Json

object BillingJson {
    val json = Json {
        // Unknown keys are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }
    fun decodeOfferResponse(jsonString: String): BillingOfferResponse =
        json.decodeFromString<BillingOfferResponse>(jsonString)

    fun decodeSubscriptionResponse(jsonString: String): BillingSubscriptionResponse =
        json.decodeFromString<BillingSubscriptionResponse>(jsonString)

    /** Filter to known offer sections (ignore unknown types). */
    fun filterSections(response: BillingOfferResponse): List<OfferSection> =
        response.sections.filter { it.type in offerStatuses }
}
